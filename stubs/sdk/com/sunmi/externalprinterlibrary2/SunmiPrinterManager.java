/*
 * Stand-in for the Sunmi cloud printer library (the printers are devices). A search reports, on a
 * thread of its own, the printers listed by the system property sunmi.cloudPrinters
 * ("name|mac,name|mac"); a printer's Wi-Fi list reports the networks listed by sunmi.wifi
 * ("name|rssi|password,...", an empty password is an open network, the SSID bytes are the name in
 * UTF-8), then finishes; setting a printer's Wi-Fi joins only a listed network with its password.
 */
package com.sunmi.externalprinterlibrary2;

import android.content.Context;

import com.sunmi.cloudprinter.bean.Router;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SunmiPrinterManager {
    private static final SunmiPrinterManager INSTANCE = new SunmiPrinterManager();
    private static final String DEFAULT_PRINTERS = "CloudPrinter-1|00:11:22:33:44:55,Kitchen's|66:77:88:99:AA:BB";
    private static final String DEFAULT_WIFI = "Shop WiFi|-45|secret123,Open Net|-70|";

    private final AtomicInteger searchRun = new AtomicInteger();

    public static SunmiPrinterManager getInstance() {
        return INSTANCE;
    }

    public void searchCloudPrinter(Context context, int timeout, SearchCallback callback) throws SearchException {
        if (context == null || callback == null) {
            throw new SearchException("search needs a context and a callback");
        }
        int run = searchRun.incrementAndGet();
        List<String[]> printers = listed("sunmi.cloudPrinters", DEFAULT_PRINTERS);
        long step = Math.min(300, timeout / (printers.size() + 1));
        background(() -> {
            for (String[] p : printers) {
                pause(step);
                if (searchRun.get() != run) {
                    return;
                }
                callback.onFound(new CloudPrinter(new CloudPrinterInfo(p[0], p.length > 1 ? p[1] : "")));
            }
        });
    }

    public void stopSearch(Context context, int timeout) throws SearchException {
        if (context == null) {
            throw new SearchException("stop needs a context");
        }
        searchRun.incrementAndGet();
    }

    public void startPrinterWifi(Context context, CloudPrinter printer, String sn) throws SearchException {
        present(context, printer);
    }

    public void exitPrinterWifi(Context context, CloudPrinter printer) throws SearchException {
        present(context, printer);
    }

    public void searchPrinterWifiList(Context context, CloudPrinter printer, WifiResult callback) throws SearchException {
        if (context == null || printer == null || callback == null) {
            throw new SearchException("Wi-Fi list needs a context, a printer and a callback");
        }
        List<String[]> networks = listed("sunmi.wifi", DEFAULT_WIFI);
        background(() -> {
            if (!isPresent(printer)) {
                callback.onFailed();
                return;
            }
            for (String[] n : networks) {
                pause(50);
                callback.onRouterFound(new Router(n[0], n.length > 1 ? Integer.parseInt(n[1].trim()) : 0,
                        !password(n).isEmpty(), n[0].getBytes(StandardCharsets.UTF_8)));
            }
            callback.onFinish();
        });
    }

    public void setPrinterWifi(Context context, CloudPrinter printer, byte[] essid, String password, SetWifiCallback callback) throws SearchException {
        if (context == null || printer == null || essid == null || callback == null) {
            throw new SearchException("setting Wi-Fi needs a context, a printer, an SSID and a callback");
        }
        List<String[]> networks = listed("sunmi.wifi", DEFAULT_WIFI);
        background(() -> {
            pause(100);
            if (!isPresent(printer)) {
                callback.onConnectWifiFailed();
                return;
            }
            callback.onSetWifiSuccess();
            pause(100);
            for (String[] n : networks) {
                if (Arrays.equals(n[0].getBytes(StandardCharsets.UTF_8), essid)
                        && password(n).equals(password == null ? "" : password)) {
                    callback.onConnectWifiSuccess();
                    return;
                }
            }
            callback.onConnectWifiFailed();
        });
    }

    private void present(Context context, CloudPrinter printer) throws SearchException {
        if (context == null || printer == null || !isPresent(printer)) {
            throw new SearchException("printer not reachable: " + printer);
        }
    }

    private static boolean isPresent(CloudPrinter printer) {
        for (String[] p : listed("sunmi.cloudPrinters", DEFAULT_PRINTERS)) {
            if (p.length > 1 && p[1].equalsIgnoreCase(printer.getCloudPrinterInfo().mac)) {
                return true;
            }
        }
        return false;
    }

    private static String password(String[] network) {
        return network.length > 2 ? network[2] : "";
    }

    private static List<String[]> listed(String property, String fallback) {
        List<String[]> items = new ArrayList<>();
        for (String item : System.getProperty(property, fallback).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.split("\\|", -1));
            }
        }
        return items;
    }

    private static void background(Runnable work) {
        Thread thread = new Thread(work, "sunmi-cloud-printer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
