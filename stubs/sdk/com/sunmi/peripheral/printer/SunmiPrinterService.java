/*
 * Stand-in for the Sunmi inner printer library: the printer service handed over by
 * InnerPrinterManager once bound.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;
}
