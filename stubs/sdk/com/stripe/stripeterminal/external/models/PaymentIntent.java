/* Stand-in for the Stripe Terminal SDK: a payment intent and the step it has reached. */
package com.stripe.stripeterminal.external.models;

public final class PaymentIntent {
    private final String id;
    private final String status;

    public PaymentIntent(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PaymentIntent(" + id + ", " + status + ")";
    }
}
