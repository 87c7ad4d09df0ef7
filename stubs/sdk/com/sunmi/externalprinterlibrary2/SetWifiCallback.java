/*
 * Stand-in for the Sunmi cloud printer library: told whether a printer took its Wi-Fi settings and
 * whether it then joined the network.
 */
package com.sunmi.externalprinterlibrary2;

public interface SetWifiCallback {
    void onSetWifiSuccess();

    void onConnectWifiSuccess();

    void onConnectWifiFailed();
}
