/*
 * Stand-in for the Sunmi inner printer library (the built-in printer is a device): binding connects,
 * through the main looper as a service connection would, a printer service that writes the raw
 * bytes it is sent to the file named by the system property sunmi.printer.out (appended), or by
 * default to standard output, each line prefixed "[inner printer] ", and reports the print result.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final Map<InnerPrinterCallback, Service> bound = new IdentityHashMap<>();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        if (context == null || callback == null) {
            return false;
        }
        Service service = new Service();
        synchronized (bound) {
            Service old = bound.put(callback, service);
            if (old != null) {
                old.alive = false;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service.alive) {
                callback.onConnected(service);
            }
        });
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        synchronized (bound) {
            Service service = bound.remove(callback);
            if (service != null) {
                service.alive = false;
            }
        }
    }

    private static class Service implements SunmiPrinterService {
        volatile boolean alive = true;

        @Override
        public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
            if (!alive) {
                throw new RemoteException("printer service unbound");
            }
            String out = System.getProperty("sunmi.printer.out", "");
            try {
                if (out.isEmpty()) {
                    for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
                        System.out.println("[inner printer] " + line);
                    }
                } else {
                    try (FileOutputStream file = new FileOutputStream(out, true)) {
                        file.write(data);
                    }
                }
            } catch (IOException e) {
                if (callback != null) {
                    callback.onRaiseException(-1, e.toString());
                    callback.onRunResult(false);
                }
                return;
            }
            if (callback != null) {
                callback.onRunResult(true);
                callback.onPrintResult(0, "printed " + data.length + " bytes");
            }
        }
    }
}
