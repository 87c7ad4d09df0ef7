/* Stand-in for the Stripe Terminal SDK: reader models. */
package com.stripe.stripeterminal.external.models;

/**
 * Only some models; the SDK's DeviceType also has others, such as STRIPE_M2 and WISEPOS_E.
 */
public enum DeviceType {
    TAP_TO_PAY_DEVICE,
    WISEPAD_3,
    WISEPAD_3S,
    STRIPE_S700,
    STRIPE_S700_DEVKIT,
    STRIPE_S710,
    STRIPE_S710_DEVKIT,
    STRIPE_T600,
    STRIPE_T600_DEVKIT
}
