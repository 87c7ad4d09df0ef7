/* Stand-in for the Stripe Terminal SDK: the app's source of connection tokens, asked on every connect. */
package com.stripe.stripeterminal.external.callable;

public interface ConnectionTokenProvider {
    void fetchConnectionToken(ConnectionTokenCallback callback);
}
