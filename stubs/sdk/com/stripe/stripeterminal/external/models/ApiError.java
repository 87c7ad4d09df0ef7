/* Stand-in for the Stripe Terminal SDK: an error answered by the payments API. */
package com.stripe.stripeterminal.external.models;

public final class ApiError {
    private final String code;
    private final String declineCode;

    public ApiError(String code, String declineCode) {
        this.code = code;
        this.declineCode = declineCode;
    }

    public String getCode() {
        return code;
    }

    /** Why the card's issuer declined, such as offline_pin_required; null unless code is card_declined. */
    public String getDeclineCode() {
        return declineCode;
    }
}
