/*
 * Stand-in for the Sunmi cloud printer library: a found printer's name and MAC address.
 */
package com.sunmi.externalprinterlibrary2.printer;

public class CloudPrinterInfo {
    public final String name;
    public final String mac;

    public CloudPrinterInfo(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }
}
