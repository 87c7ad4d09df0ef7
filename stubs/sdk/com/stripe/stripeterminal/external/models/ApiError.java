/* Stand-in for the Stripe Terminal SDK: an error answered by the payments API. */
package com.stripe.stripeterminal.external.models;

public final class ApiError {
    private final String code;

    public ApiError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
