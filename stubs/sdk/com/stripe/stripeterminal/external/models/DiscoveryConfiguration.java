/* Stand-in for the Stripe Terminal SDK: what Terminal.discoverReaders looks for (the stand-in always finds one simulated reader of the family). */
package com.stripe.stripeterminal.external.models;

public abstract class DiscoveryConfiguration {
    private DiscoveryConfiguration() {
    }

    public static final class TapToPayDiscoveryConfiguration extends DiscoveryConfiguration {
        public final boolean isSimulated;

        public TapToPayDiscoveryConfiguration(boolean isSimulated) {
            this.isSimulated = isSimulated;
        }
    }

    public static final class HandoffDiscoveryConfiguration extends DiscoveryConfiguration {
        public HandoffDiscoveryConfiguration() {
        }
    }

    public static final class BluetoothDiscoveryConfiguration extends DiscoveryConfiguration {
        public final int timeout;
        public final boolean isSimulated;

        public BluetoothDiscoveryConfiguration(int timeout, boolean isSimulated) {
            this.timeout = timeout;
            this.isSimulated = isSimulated;
        }
    }
}
