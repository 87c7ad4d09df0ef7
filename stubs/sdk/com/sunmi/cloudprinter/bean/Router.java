/*
 * Stand-in for the Sunmi cloud printer library: a Wi-Fi network a printer sees.
 */
package com.sunmi.cloudprinter.bean;

public class Router {
    private final String name;
    private final int rssi;
    private final boolean hasPwd;
    private final byte[] essid;

    public Router(String name, int rssi, boolean hasPwd, byte[] essid) {
        this.name = name;
        this.rssi = rssi;
        this.hasPwd = hasPwd;
        this.essid = essid;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isHasPwd() {
        return hasPwd;
    }

    public byte[] getEssid() {
        return essid;
    }
}
