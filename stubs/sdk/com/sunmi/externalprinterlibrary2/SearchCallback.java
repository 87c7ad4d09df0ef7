/*
 * Stand-in for the Sunmi cloud printer library: told of each printer a search finds.
 */
package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

public interface SearchCallback {
    void onFound(CloudPrinter printer);
}
