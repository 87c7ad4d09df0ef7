/*
 * Wraps two Sunmi printer SDKs behind one shared instance: the built-in printer service, bound
 * through InnerPrinterManager, and external cloud printers reached through SunmiPrinterManager.
 * initService starts the bind, and the service object only arrives later through the bind
 * callback; until then, or after deinitService or a disconnect, printText does nothing. The
 * cloud-printer methods each forward one call to SunmiPrinterManager along with the caller's
 * callback. The helper tracks whether a search is running so that stopSearchIfSearching can skip
 * the stop call when none is. Cloud-printer methods catch SearchException, log it and return
 * false.
 */
package it.alsanor.qromo.utils

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.sunmi.externalprinterlibrary2.SearchCallback
import com.sunmi.externalprinterlibrary2.SetWifiCallback
import com.sunmi.externalprinterlibrary2.SunmiPrinterManager
import com.sunmi.externalprinterlibrary2.WifiResult
import com.sunmi.externalprinterlibrary2.exceptions.SearchException
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

class SunmiHelper {

    companion object {
        /**
         * Created eagerly, and getInstance always returns this same object, so every caller shares
         * the search flag and the bound service.
         */
        private val helper = SunmiHelper()
        fun getInstance(): SunmiHelper {
            return helper
        }
    }

    private var isSearching = false
    /**
     * Holds the result of the bind request, not whether onConnected has delivered a service;
     * printing checks sunmiPrinterService instead.
     */
    private var isConnected = false
    private var sunmiPrinterService: SunmiPrinterService? = null
    /**
     * onConnected stores the delivered service, and onDisconnected clears it, so later printText
     * calls become no-ops.
     */
    private val innerPrinterCallback: InnerPrinterCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            Log.d("SunmiHelper", "onConnected: $service")
            sunmiPrinterService = service
        }

        override fun onDisconnected() {
            Log.d("SunmiHelper", "onDisconnected")
            sunmiPrinterService = null
        }
    }

    fun initService(context: Context): Boolean {
        return try {
            // A true result only means the bind request was accepted; sunmiPrinterService stays
            // null until onConnected runs.
            val r = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback)
            isConnected = r
            Log.d("SunmiHelper", "initService: $r")
            r
        } catch (e: Exception) {
            Log.e("SunmiHelper", "initService exc: $e")
            isConnected = false
            false
        }
    }

    fun deinitService(context: Context) {
        try {
            // Both the success path and the catch block clear the stored state, so even a failed
            // unbind leaves the helper treating the service as gone.
            InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback)
            isConnected = false
            sunmiPrinterService = null
        } catch (e: Exception) {
            Log.e("SunmiHelper", "deinitService: $e")
            isConnected = false
            sunmiPrinterService = null
        }
    }

    fun printText(text: String) {
        try {
            val callback = object : InnerResultCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    Log.d("SunmiHelper", "printResultCallback: $isSuccess")
                }

                override fun onReturnString(result: String?) {
                    Log.d("SunmiHelper", "printResultCallback: $result")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.d("SunmiHelper", "printResultCallback: $code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d("SunmiHelper", "printResultCallback: $code $msg")
                }
            }
            // The text is sent as raw bytes from toByteArray, which defaults to UTF-8. When the
            // service is null the call is skipped and the callback never fires. Outcomes are only
            // logged and are never reported to the caller.
            sunmiPrinterService?.sendRAWData(text.toByteArray(), callback)
        } catch (e: RemoteException) {
            Log.e("SunmiHelper", "printText: $e")
        }
    }

    fun searchCloudPrinter(context: Context, callback: SearchCallback): Boolean {
        return try {
            // Empties the shared result list before the new search starts, so printers found by an
            // earlier search are dropped.
            WebappInterface.printersFound.clear()
            SunmiPrinterManager.getInstance().searchCloudPrinter(context, 3000, callback)
            // Set only when the search call returned without a SearchException.
            isSearching = true
            true
        } catch (e: SearchException) {
            e.printStackTrace()
            false
        }
    }

    fun stopSearch(context: Context): Boolean {
        return try {
            SunmiPrinterManager.getInstance().stopSearch(context, 3000)
            // Cleared only after a successful stop, so after a failed stop the flag stays true and
            // stopSearchIfSearching will try again.
            isSearching = false
            true
        } catch (e: SearchException) {
            e.printStackTrace()
            false
        }
    }

    fun stopSearchIfSearching(context: Context) {
        // Skips the stop call entirely when no search was recorded as started.
        if (isSearching) {
            stopSearch(context)
        }
    }

    fun enterWifiMode(context: Context, cloudPrinter: CloudPrinter, sn: String): Boolean {
        return try {
            SunmiPrinterManager.getInstance().startPrinterWifi(context, cloudPrinter, sn)
            true
        } catch (e: SearchException) {
            e.printStackTrace()
            false
        }
    }

    fun exitWifiMode(context: Context, cloudPrinter: CloudPrinter): Boolean {
        return try {
            SunmiPrinterManager.getInstance().exitPrinterWifi(context, cloudPrinter)
            true
        } catch (e: SearchException) {
            e.printStackTrace()
            false
        }
    }

    fun searchPrinterWifiList(context: Context, cloudPrinter: CloudPrinter, callback: WifiResult): Boolean {
        return try {
            Log.d("SunmiHelper", "searchPrinterWifiList: $cloudPrinter")
            SunmiPrinterManager.getInstance().searchPrinterWifiList(context, cloudPrinter, callback)
            true
        } catch (e: SearchException) {
            Log.e("SunmiHelper", "searchPrinterWifiList exc: $e")
            e.printStackTrace()
            false
        }
    }

    /**
     * The network name arrives as raw bytes and is passed through unchanged, while the password is
     * passed as a String.
     */
    fun setPrinterWifi(context: Context, cloudPrinter: CloudPrinter, essid: ByteArray, password: String, callback: SetWifiCallback): Boolean {
        return try {
            Log.d("SunmiHelper", "setPrinterWifi: $cloudPrinter")
            SunmiPrinterManager.getInstance().setPrinterWifi(context, cloudPrinter, essid, password, callback)
            true
        } catch (e: SearchException) {
            Log.e("SunmiHelper", "setPrinterWifi exc: $e")
            e.printStackTrace()
            false
        }
    }
}
