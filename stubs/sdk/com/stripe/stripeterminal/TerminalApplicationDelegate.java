/* Stand-in for the Stripe Terminal SDK: the Application hook. The simulated readers need no lifecycle callbacks, so it does nothing. */
package com.stripe.stripeterminal;

import android.app.Application;

public final class TerminalApplicationDelegate {
    private TerminalApplicationDelegate() {
    }

    public static void onCreate(Application application) {
    }
}
