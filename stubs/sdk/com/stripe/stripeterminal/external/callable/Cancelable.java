/* Stand-in for the Stripe Terminal SDK: handle of a running operation that can be cancelled. */
package com.stripe.stripeterminal.external.callable;

public interface Cancelable {
    boolean isCompleted();

    void cancel(Callback callback);
}
