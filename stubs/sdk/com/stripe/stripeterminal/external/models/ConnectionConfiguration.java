/* Stand-in for the Stripe Terminal SDK: how Terminal.connectReader connects a reader of each family. */
package com.stripe.stripeterminal.external.models;

import com.stripe.stripeterminal.external.callable.ReaderUpdateListener;

public abstract class ConnectionConfiguration {
    private ConnectionConfiguration() {
    }

    public static final class TapToPayConnectionConfiguration extends ConnectionConfiguration {
        public final String locationId;

        public TapToPayConnectionConfiguration(String locationId) {
            this.locationId = locationId;
        }
    }

    public static final class HandoffConnectionConfiguration extends ConnectionConfiguration {
        public HandoffConnectionConfiguration() {
        }
    }

    public static final class BluetoothConnectionConfiguration extends ConnectionConfiguration {
        public final String locationId;
        public final ReaderUpdateListener updateListener;

        public BluetoothConnectionConfiguration(String locationId, ReaderUpdateListener updateListener) {
            this.locationId = locationId;
            this.updateListener = updateListener;
        }
    }
}
