/* Stand-in for the Stripe Terminal SDK: error codes of TerminalException. */
package com.stripe.stripeterminal.external.models;

/**
 * Only some codes; the SDK's enum has many more, such as READER_BUSY.
 */
public enum TerminalErrorCode {
    CANCELED,
    CANCEL_FAILED,
    DECLINED_BY_STRIPE_API,
    STRIPE_API_CONNECTION_ERROR,
    ONLINE_PIN_NOT_SUPPORTED_OFFLINE,
    INVALID_CLIENT_SECRET,
    INVALID_REQUIRED_PARAMETER,
    CONNECTION_TOKEN_PROVIDER_ERROR,
    NOT_CONNECTED_TO_READER,
    ALREADY_CONNECTED_TO_READER
}
