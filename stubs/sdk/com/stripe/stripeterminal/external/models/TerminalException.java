/* Stand-in for the Stripe Terminal SDK: failure of a terminal operation. */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    private final TerminalErrorCode errorCode;

    public TerminalException(TerminalErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public TerminalException(TerminalErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }

    /** The simulated card is never declined by the payments API, so no API error comes. */
    public ApiError getApiError() {
        return null;
    }

    @Override
    public String toString() {
        return "TerminalException(" + errorCode + ": " + getMessage() + ")";
    }
}
