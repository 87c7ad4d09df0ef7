/* Stand-in for the Stripe Terminal SDK: progress (0..1) of the software update a Bluetooth reader installs while connecting. */
package com.stripe.stripeterminal.external.callable;

public interface ReaderUpdateListener {
    void onUpdateProgress(float progress);
}
