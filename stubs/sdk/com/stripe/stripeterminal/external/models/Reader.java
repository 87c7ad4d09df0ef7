/* Stand-in for the Stripe Terminal SDK: a (simulated) card reader. */
package com.stripe.stripeterminal.external.models;

public final class Reader {
    private final DeviceType deviceType;
    private final String serialNumber;

    public Reader(DeviceType deviceType, String serialNumber) {
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // This stub prints every reader as simulated, whatever built it, while the SDK's Reader
        // has its own isSimulated flag.
        return "Reader(" + deviceType + ", " + serialNumber + ", simulated)";
    }
}
