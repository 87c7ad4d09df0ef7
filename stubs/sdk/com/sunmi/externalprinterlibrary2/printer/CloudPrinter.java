/*
 * Stand-in for the Sunmi cloud printer library: a printer found by a search.
 */
package com.sunmi.externalprinterlibrary2.printer;

public class CloudPrinter {
    private final CloudPrinterInfo info;

    public CloudPrinter(CloudPrinterInfo info) {
        this.info = info;
    }

    public CloudPrinterInfo getCloudPrinterInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "CloudPrinter(" + info.name + ", " + info.mac + ")";
    }
}
