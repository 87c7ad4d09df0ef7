/* Stand-in for the Stripe Terminal SDK: log levels (the simulated terminal writes no log). */
package com.stripe.stripeterminal.log;

/**
 * Only NONE here; the SDK also has levels such as VERBOSE.
 */
public enum LogLevel {
    NONE
}
