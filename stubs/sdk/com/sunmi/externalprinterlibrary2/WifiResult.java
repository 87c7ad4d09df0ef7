/*
 * Stand-in for the Sunmi cloud printer library: told of each Wi-Fi network a printer sees, then
 * of the end of the list (or of a failure).
 */
package com.sunmi.externalprinterlibrary2;

import com.sunmi.cloudprinter.bean.Router;

public interface WifiResult {
    void onRouterFound(Router router);

    void onFinish();

    void onFailed();
}
