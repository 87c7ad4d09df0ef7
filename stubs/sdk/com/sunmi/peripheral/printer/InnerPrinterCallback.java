/*
 * Stand-in for the Sunmi inner printer library: the callback told when the printer service
 * connects or disconnects.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
