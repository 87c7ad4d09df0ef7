/* Stand-in for the Stripe Terminal SDK: failure of a terminal operation. */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    private final TerminalErrorCode errorCode;
    private final ApiError apiError;

    public TerminalException(TerminalErrorCode errorCode, String message) {
        this(errorCode, message, (Throwable) null);
    }

    public TerminalException(TerminalErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.apiError = null;
    }

    public TerminalException(TerminalErrorCode errorCode, String message, ApiError apiError) {
        super(message);
        this.errorCode = errorCode;
        this.apiError = apiError;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }

    /** The payments API's answer when it declined the operation, else null. */
    public ApiError getApiError() {
        return apiError;
    }

    @Override
    public String toString() {
        return "TerminalException(" + errorCode + ": " + getMessage() + ")";
    }
}
