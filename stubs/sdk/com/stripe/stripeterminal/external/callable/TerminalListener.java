/* Stand-in for the Stripe Terminal SDK: listener of terminal events (the simulated terminal sends none). */
package com.stripe.stripeterminal.external.callable;

public interface TerminalListener {
}
