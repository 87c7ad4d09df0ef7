/*
 * Connects the webapp to Sunmi cloud printers. Each public method first passes the permission
 * check, then asks SunmiHelper to scan for printers, list a printer's Wi-Fi networks or set its
 * Wi-Fi. This same object receives the SDK results as SearchCallback, WifiResult and
 * SetWifiCallback. Found printers are appended to the shared WebappInterface.printersFound list,
 * which the Wi-Fi calls later search by MAC, so a scan has to run first. Results reach the page as
 * calls to global JavaScript functions, posted to the UI thread.
 */
package it.alsanor.qromo.jsfunctions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sunmi.cloudprinter.bean.Router
import com.sunmi.externalprinterlibrary2.SearchCallback
import com.sunmi.externalprinterlibrary2.SetWifiCallback
import com.sunmi.externalprinterlibrary2.WifiResult
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.SunmiHelper
import it.alsanor.qromo.utils.WebappInterface
import java.lang.ref.WeakReference

/**
 * webView is held weakly, so the page may be gone when a callback arrives, and the callback then
 * does nothing. Callbacks that post to the page also need mContext to be an Activity.
 */
class PrintersFunctions(private val mContext: Context, private val webView: WeakReference<WebView> = WeakReference(null)): SearchCallback,
    WifiResult, SetWifiCallback {

    /**
     * Returns true only when every permission is already granted. Otherwise it opens the system
     * request (TabActivity.REQUEST_PERMISSIONS) and returns false, so the caller has to retry after the user answers.
     * mContext must be an Activity here, or the cast throws.
     */
    fun checkAndRequestPermissions(): Boolean {
        val permissions = mutableListOf<String>()
        val bluetoothPermission = ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.BLUETOOTH)
        val locationPermission = ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_FINE_LOCATION)
        var bluetoothScanPermission:Int? = null
        var bluetoothConnectPermission:Int? = null

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31 (S), so below that both
        // values stay null and are not read.
        if(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT){
            bluetoothScanPermission = ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.BLUETOOTH_SCAN)
            bluetoothConnectPermission = ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.BLUETOOTH_CONNECT)
        }

        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH)
        }
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            if (bluetoothScanPermission == null || bluetoothScanPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (bluetoothConnectPermission == null || bluetoothConnectPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }


        // All missing permissions go into one request. For example, on API 31 with nothing
        // granted, four names are requested and false is returned.
        return if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(mContext as Activity, permissions.toTypedArray(), TabActivity.REQUEST_PERMISSIONS)
            false
        } else {
            true
        }
    }

    fun searchPrinterWifi(sn: String,
                          mac: String
    ):Boolean{
        if(checkAndRequestPermissions()){
            // Looks up the printer by MAC in the list filled by onFound. With no match, for
            // example before any scan, it returns false without calling the SDK.
            val printer = WebappInterface.printersFound.find { it.cloudPrinterInfo.mac == mac }
            if(printer != null){
                // Networks arrive through onRouterFound, while onFinish and onFailed only log.
                SunmiHelper.getInstance().searchPrinterWifiList(mContext, printer, this)
                return true
            } else {
                return false
            }
        }
        return false
    }

    fun startSearchPrinters():Boolean{
        if(checkAndRequestPermissions()){
            // The boolean from searchCloudPrinter is returned as is, and each printer found is
            // delivered to onFound.
            return SunmiHelper.getInstance().searchCloudPrinter(mContext, this)
        }
        return false
    }

    fun connectPrinterWifi(
        sn: String,
        mac: String,
        essidBase64: String,
        password: String
    ):Boolean{
        if(checkAndRequestPermissions()){
            val printer = WebappInterface.printersFound.find { it.cloudPrinterInfo.mac == mac }
            if(printer != null){
                // The SSID arrives as Base64 of the raw bytes sent by onRouterFound, so the exact
                // byte sequence goes back to the printer. Invalid Base64 makes decode throw
                // IllegalArgumentException.
                val ssid = Base64.decode(essidBase64, Base64.NO_WRAP)
                // True only means the request was started; the outcome comes later through
                // onSetWifiSuccess, onConnectWifiSuccess or onConnectWifiFailed.
                SunmiHelper.getInstance().setPrinterWifi(mContext, printer, ssid, password, this)
                return true
            } else {
                return false
            }
        }
        return false
    }

    fun refreshWifiList(
        sn: String,
        mac: String
    ):Boolean{
        if(checkAndRequestPermissions()){
            val printer = WebappInterface.printersFound.find { it.cloudPrinterInfo.mac == mac }
            if(printer != null){
                // Same request as searchPrinterWifi, so the page receives the networks again
                // through onFoundWifi.
                SunmiHelper.getInstance().searchPrinterWifiList(mContext, printer, this)
                return true
            } else {
                return false
            }
        }
        return false
    }

    override fun onFound(p: CloudPrinter?) {
        // When the page is gone or the context is not an Activity, the printer is skipped entirely
        // and is not added to printersFound either.
        if(p != null && webView.get() != null && mContext is Activity){
            val sn = p.cloudPrinterInfo.name
            val macAddress = p.cloudPrinterInfo.mac
            // Added on every report, with no duplicate check here; a repeated MAC is found by its
            // first entry.
            WebappInterface.printersFound.add(p)
            mContext.runOnUiThread {
                // Name and MAC are escaped before being placed inside quotes. A null value becomes
                // the text null.
                webView.get()?.evaluateJavascript("onFoundPrinter('${escapeJs(sn)}', '${escapeJs(macAddress)}')",
                    fun(value: String) {
                        Log.d("WebappInterface", "JS executed")
                    })
            }
        }
    }

    override fun onRouterFound(p: Router?) {
        if(p != null && webView.get() != null && mContext is Activity){
            val ssid = p.name
            val rssi = p.rssi
            val hasPwd = p.isHasPwd
            // Raw SSID bytes are sent as Base64 so connectPrinterWifi can rebuild them exactly.
            // The Base64 alphabet has no quote or backslash, so it needs no escaping. rssi and
            // hasPwd go in unquoted as a number and a boolean, e.g. onFoundWifi('Shop', -60, true,
            // 'U2hvcA==').
            var essidBase64 = Base64.encodeToString(p.essid, Base64.NO_WRAP)
            mContext.runOnUiThread {
                webView.get()?.evaluateJavascript("onFoundWifi('${escapeJs(ssid)}', ${rssi}, ${hasPwd}, '${essidBase64}')",
                    fun(value: String) {
                        Log.d("WebappInterface", "JS executed")
                    })
            }
        }
    }

    override fun onFinish() {
        Log.d("WebappInterface", "Finished wifi search")
    }

    override fun onFailed() {
        Log.d("WebappInterface", "Failed wifi search")
    }

    /**
     * Only logs. The page learns the outcome through onConnectWifiSuccess or onConnectWifiFailed.
     */
    override fun onSetWifiSuccess() {
        Log.d("WebappInterface", "Set wifi done")
    }

    override fun onConnectWifiSuccess() {
        Log.d("WebappInterface", "Connected wifi")
        // The weak reference is read again inside the posted block, because the WebView can be
        // collected between the check and the run.
        if(webView.get() != null){
            if(mContext is Activity){
                mContext.runOnUiThread {
                    webView.get()?.evaluateJavascript("onConnectedWifi()",
                        fun(value: String) {
                            Log.d("WebappInterface", "JS executed")
                        })
                }
            }
        }
    }

    override fun onConnectWifiFailed() {
        if(webView.get() != null){
            if(mContext is Activity){
                mContext.runOnUiThread {
                    webView.get()?.evaluateJavascript("onFailedWifi()",
                        fun(value: String) {
                            Log.d("WebappInterface", "JS executed")
                        })
                }
            }
        }
    }

    // Escapes a device-provided value for a single-quoted JS string literal
    private fun escapeJs(s: String?): String? {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return s
            ?.replace("\\", "\\\\")
            ?.replace("'", "\\'")
            ?.replace("\n", "\\n")
            ?.replace("\r", "\\r")
    }

}
