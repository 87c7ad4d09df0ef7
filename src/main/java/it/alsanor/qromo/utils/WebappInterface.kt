/*
 * Exposes native device features to the JavaScript of a WebView page: each method marked
 * @JavascriptInterface can be called from page scripts. Nearly every such method hands its
 * arguments unchanged to one of the helper objects created when the instance is built, grouped by
 * area (sound, preferences, fiscal printer, printers, device, Stripe terminal, Cashmatic, second
 * display, QR scanner). Calls arrive on the WebView's background bridge thread, not on the main
 * thread. Methods declared with no return type give the page nothing back directly. The companion
 * object holds state shared by every instance.
 */
package it.alsanor.qromo.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter
import it.alsanor.qromo.BuildConfig
import it.alsanor.qromo.jsfunctions.CashmaticFunctions
import it.alsanor.qromo.jsfunctions.DeviceFunctions
import it.alsanor.qromo.jsfunctions.DisplayFunctions
import it.alsanor.qromo.jsfunctions.FiscalPrinterFunctions
import it.alsanor.qromo.jsfunctions.PreferencesFunctions
import it.alsanor.qromo.jsfunctions.PrintersFunctions
import it.alsanor.qromo.jsfunctions.QrScannerFunctions
import it.alsanor.qromo.jsfunctions.SoundFunctions
import it.alsanor.qromo.jsfunctions.StripeFunctions
import java.lang.ref.WeakReference

/** Instantiate the interface and set the context */
@Suppress("unused")
class WebappInterface(private val mContext: Context, private val webView: WeakReference<WebView> = WeakReference(null)) {
    /**
     * Companion members exist once per process, so every WebappInterface instance sees the same
     * allowedDomains list and the same printersFound list. Printers added to printersFound during
     * one search stay there for later instances unless other code removes them.
     */
    @Suppress("unused")
    companion object {
        /** Allowed webapp domains */
        val allowedDomains = listOf(
            "localhost:8080", "192.168.178.2:8080",
            "alpha.example", "beta.example", "test.example", "app.example"
        )

        /** Printers found by the search */
        val printersFound = mutableListOf<CloudPrinter>()
    }

    /**
     * Helpers are built in declaration order when the interface is constructed. SoundFunctions
     * receives only the context.
     */
    private val soundFunctions = SoundFunctions(mContext)
    /**
     * The remaining helpers all share the same weak WebView reference. With the default
     * WeakReference(null), get() returns null in each of them.
     */
    private val preferencesFunctions = PreferencesFunctions(mContext, webView)
    private val fiscalPrinterFunctions = FiscalPrinterFunctions(mContext, webView)
    private val printersFunctions = PrintersFunctions(mContext, webView)
    private val deviceFunctions = DeviceFunctions(mContext, webView)
    private val stripeFunctions = StripeFunctions(mContext, webView)
    private val cashmaticFunctions = CashmaticFunctions(mContext, webView)
    private val displayFunctions = DisplayFunctions(mContext, webView)
    /**
     * Unlike the other helpers, this one is public, so code holding the interface can reach the
     * scanner without going through the bridge.
     */
    val qrScannerFunctions = QrScannerFunctions(mContext, webView)

    /** App versioning */
    @JavascriptInterface
    fun getAppVersionNumber(): String { return BuildConfig.VERSION_CODE.toString() }

    /** Play new order sound */
    @JavascriptInterface
    fun playNewOrder(){ soundFunctions.playNewOrder() }

    // Play a sound by its index
    @JavascriptInterface
    fun playSound(soundIndex: Int){ soundFunctions.playSound(soundIndex) }

    // Connect fiscal printer
    @JavascriptInterface
    fun connectFiscalPrinter(address: String){ fiscalPrinterFunctions.connectFiscalPrinter(address) }

    // Print test document
    @JavascriptInterface
    fun printTestDocument() {fiscalPrinterFunctions.printTestDocument()}

    // Reprint receipt
    @JavascriptInterface
    fun reprintReceipt(day: String, month: String, year: String, number: String) {
        // Day, month, year and number arrive as strings and are passed on without parsing or
        // validation.
        fiscalPrinterFunctions.reprintReceipt(day, month, year, number)}

    // Refund receipt
    @JavascriptInterface
    fun refundReceipt(refundData: String) {
            // The refund payload is an opaque string here; interpreting it is left to the helper.
            fiscalPrinterFunctions.refundReceipt(refundData)}

    // Refund receipt V2
    @JavascriptInterface
    fun refundReceiptV2(refundData: String, refundType: String) {
        // Same as refundReceipt, with a refundType string also forwarded unchanged.
        fiscalPrinterFunctions.refundReceiptV2(refundData, refundType)
    }

    // Print fiscal receipt
    @JavascriptInterface
    fun printFiscalReceipt(orderIds: String, productsData: String, email: String?) {
        // The email may be null from JavaScript and is forwarded as null.
        fiscalPrinterFunctions.printFiscalReceipt(orderIds, productsData, email)
    }

    // fiscal Closure
    @JavascriptInterface
    fun fiscalClosure() {
            fiscalPrinterFunctions.fiscalClosure()
    }

    // Z Report XML File Match
    @JavascriptInterface
    fun zReportFileMatch(baseUrl: String, zRep: String?, serialNumber: String?) {
        // Logged at debug level before delegating, including the base URL, Z report and serial
        // number.
        Log.d("WebappInterface", "zReportXMLFileMatch $baseUrl $zRep $serialNumber")
        fiscalPrinterFunctions.zReportFileMatch(baseUrl, zRep, serialNumber)
    }

    // Fetch Z Report Files
    @JavascriptInterface
    fun fetchZReportFiles(baseUrl: String, matchedXmlFile: String?, matchedTxtFile: String?, zRep: String?, serialNumber: String?) {
        fiscalPrinterFunctions.fetchZReportFiles(baseUrl, matchedXmlFile, matchedTxtFile, zRep, serialNumber)
    }

    // Get printer connection status
    @JavascriptInterface
    fun getEpsonStatus() {
        fiscalPrinterFunctions.getEpsonStatus()
    }

    // Fetch Z report using number
    @JavascriptInterface
    fun fetchZReportByNumber(zRep: Int) {
        // Takes the Z report number as an Int, whereas zReportFileMatch and fetchZReportFiles take
        // it as a nullable string.
        fiscalPrinterFunctions.fetchZReportByNumber(zRep)
    }

    // Print daily report
    @JavascriptInterface
    fun dailyReport() {
        fiscalPrinterFunctions.dailyReport()
    }

    /** Set the environment */
    @JavascriptInterface
    @JvmOverloads
    fun setEnvironment (env:Int, refresh:Boolean = false) { preferencesFunctions.setEnvironment(env, refresh) }

    /** Pass local hardware details to the webapp */
    @JavascriptInterface
    fun getManufacturer(): String { return preferencesFunctions.manufacturer }
    /**
     * Like getManufacturer, this returns whatever the preferences helper's property holds at call
     * time.
     */
    @JavascriptInterface
    fun getDevice(): String { return preferencesFunctions.device }

    /** Get a string preference */
    @JavascriptInterface
    fun getStringPreference(key: String): String? { return preferencesFunctions.getStringPreference(key) }

    /** Set a string preference */
    @JavascriptInterface
    fun setStringPreference(key: String, value: String) { preferencesFunctions.setStringPreference(key, value) }

    /** Get an int preference */
    @JavascriptInterface
    fun getIntPreference(key: String): Int { return preferencesFunctions.getIntPreference(key) }

    /** Set an int preference */
    @JavascriptInterface
    fun setIntPreference(key: String, value: Int) { preferencesFunctions.setIntPreference(key, value) }

    /** Get a boolean preference */
    @JavascriptInterface
    fun getBooleanPreference(key: String, value: Boolean): Boolean { return preferencesFunctions.getBooleanPreference(key, value) }

    /** Set a boolean preference */
    @JavascriptInterface
    fun setBooleanPreference(key: String, value: Boolean) { preferencesFunctions.setBooleanPreference(key, value) }

    /** Launches to Stripe SDK Configurations for Stripe Readers */
    @JavascriptInterface
    fun launchStripeSettings() {
        // The settings screen is opened only when the device manufacturer is exactly "BBPOS". On
        // any other device the call does nothing.
        if (Build.MANUFACTURER == "BBPOS") {
            // Starts an ACTION_VIEW intent for the stripe settings URI through mContext. If no
            // installed activity handles that URI, startActivity throws ActivityNotFoundException.
            mContext.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("stripe://settings/")))
        }
    }

    /** Update the current device */
    @JavascriptInterface
    fun updateDevice(): String { return deviceFunctions.updateDevice() }

    /** logout current user */
    @JavascriptInterface
    fun logout() { deviceFunctions.logout() }

    /** Send the status back to the calling intent */
    @JavascriptInterface
    fun triggerIntentBack(status: String) { deviceFunctions.triggerIntentBack(status) }

    /** Check if there is a pending external payment intent */
    @JavascriptInterface
    fun isThereExternalPaymentIntent() { deviceFunctions.isThereExternalPaymentIntent() }

    /** Check and request the needed permissions */
    @JavascriptInterface
    fun checkPermissions(): Boolean { return printersFunctions.checkAndRequestPermissions() }

    /** Print text with the Sunmi printer **/
    @JavascriptInterface
    fun print(string: String) { SunmiHelper.getInstance().printText(string) }

    /**
     * Starting a search goes through printersFunctions, while stopSearchPrinters below calls the
     * SunmiHelper singleton directly with the context.
     */
    @JavascriptInterface
    fun startSearchPrinters(): Boolean { return printersFunctions.startSearchPrinters() }

    /**
     * Returns the Boolean reported by SunmiHelper.stopSearch.
     */
    @JavascriptInterface
    fun stopSearchPrinters(): Boolean { return SunmiHelper.getInstance().stopSearch(mContext) }

    /** Search using the sunmi printer libraries using wifi type */
    @JavascriptInterface
    fun searchPrinterWifi(sn: String, mac: String): Boolean { return printersFunctions.searchPrinterWifi(sn, mac) }

    /**
     * The network name arrives Base64-encoded and is forwarded still encoded, together with the
     * password.
     */
    @JavascriptInterface
    fun connectPrinterWifi(sn: String, mac: String, essidBase64: String, password: String): Boolean { return printersFunctions.connectPrinterWifi(sn, mac, essidBase64, password) }

    /**
     * Identifies the printer by serial number and MAC, as searchPrinterWifi and connectPrinterWifi
     * do.
     */
    @JavascriptInterface
    fun refreshWifiList(sn: String, mac: String) :Boolean { return printersFunctions.refreshWifiList(sn, mac) }

    /** Activate a local Stripe terminal */
    @JavascriptInterface
    fun activateLocalTerminal(
        refreshToken: String,
        locationId: String,
        businessId: String,
        readerType: String
    ) {
        // The refreshToken is not written to the log, only the identifiers and the reader type.
        Log.d("WebappInterface", "activateLocalTerminal $locationId $businessId $readerType")
        // Ensure we hold permissions
        printersFunctions.checkAndRequestPermissions()

        // The Boolean returned by checkAndRequestPermissions above is ignored, so activation is
        // attempted whether or not permissions are granted.
        stripeFunctions.activateLocalTerminal(refreshToken, locationId, businessId, readerType)
    }

    /**
     * Starts a payment on the local Stripe terminal using the given client secret.
     */
    @JavascriptInterface
    fun payWithLocalTerminal(
        clientSecret: String,
        readerType: String,
        locationId: String,
        refreshToken: String,
        businessId: String
    ) {
        // Only the reader type, location and business ids are logged. The client secret and
        // refresh token are not.
        Log.d("WebappInterface", "payWithLocalTerminal $readerType $locationId $businessId")
        // As in activateLocalTerminal, the permission result is ignored.
        printersFunctions.checkAndRequestPermissions()
        // The argument order differs from activateLocalTerminal: readerType comes before
        // locationId, and refreshToken is fourth. Keep positions aligned with the helper's
        // signature when editing.
        stripeFunctions.payWithLocalTerminal(clientSecret, readerType, locationId, refreshToken, businessId)
    }

    /** Returns the id of the Stripe terminal **/
    @JavascriptInterface
    fun getStripeTerminalId(): String { return stripeFunctions.getStripeTerminalId() }

    // The actual webapp interface to cancel the current action
    @JavascriptInterface
    fun cancelCurrentAction() {
        // Logged before the cancel is forwarded.
        Log.d("WebappInterface", "cancelCurrentAction")
        // Only the Stripe helper is told to cancel. Cashmatic operations have their own cancel and
        // stop calls.
        stripeFunctions.cancelCurrentAction()
    }

    /** /////// CASHMATIC FUNCTIONS /////// **/
    @JavascriptInterface
    fun connectCashmatic(address: String, port: Int, username: String, password: String) {
        // Connection details, including the password, are forwarded without being logged here.
        cashmaticFunctions.connectCashmatic(address, port, username, password)
    }

    @JavascriptInterface
    fun startCashmaticPayment(amountCents: Int, reference: String?) {
        // The amount is an Int passed unchanged. With the cents unit the parameter name implies,
        // 12.50 would be sent as 1250.
        cashmaticFunctions.startPayment(amountCents, reference)
    }

    @JavascriptInterface
    fun cancelCashmaticPayment() {
        cashmaticFunctions.cancelPayment()
    }

    @JavascriptInterface
    fun commitCashmaticPayment() {
        cashmaticFunctions.commitPayment()
    }

    @JavascriptInterface
    fun startCashmaticRefill(reference: String?) {
        // Refill, deposit and polling each have a separate stop call below. This class keeps no
        // state between a start and its stop.
        cashmaticFunctions.startRefill(reference)
    }

    @JavascriptInterface
    fun stopCashmaticRefill() {
        cashmaticFunctions.stopRefill()
    }

    @JavascriptInterface
    fun startCashmaticDeposit(reference: String?) {
        cashmaticFunctions.startDeposit(reference)
    }

    @JavascriptInterface
    fun stopCashmaticDeposit() {
        cashmaticFunctions.stopDeposit()
    }

    @JavascriptInterface
    fun startCashmaticEmptyAll(reference: String?) {
        // Neither startCashmaticEmptyAll nor startCashmaticFloatAll has a matching stop method in
        // this interface.
        cashmaticFunctions.startEmptyAll(reference)
    }

    @JavascriptInterface
    fun startCashmaticFloatAll(reference: String?) {
        cashmaticFunctions.startFloatAll(reference)
    }

    @JavascriptInterface
    fun stopCashmaticPolling() {
        // Stops the helper's polling without disconnecting. disconnectCashmatic is a separate
        // call.
        cashmaticFunctions.stopPolling()
    }

    @JavascriptInterface
    fun disconnectCashmatic() {
        cashmaticFunctions.disconnect()
    }

    @JavascriptInterface
    fun getCashmaticStatus() {
        // Nothing is returned to the page from this call or from the level getters below.
        cashmaticFunctions.getCashmaticStatus()
    }

    @JavascriptInterface
    fun getCashmaticFloatLevels() {
        cashmaticFunctions.getFloatLevels()
    }

    @JavascriptInterface
    fun setCashmaticFloatLevelCoins(denominationsJson: String) {
        // The denominations JSON is forwarded as a raw string. Parsing happens in the helper.
        cashmaticFunctions.setFloatLevelCoins(denominationsJson)
    }

    @JavascriptInterface
    fun setCashmaticFloatLevelNotes(denominationsJson: String) {
        // Same as the coin variant, for notes.
        cashmaticFunctions.setFloatLevelNotes(denominationsJson)
    }

    @JavascriptInterface
    fun getCashmaticAllLevels() {
        cashmaticFunctions.getAllLevels()
    }

    /** /////// DISPLAY FUNCTIONS /////// */
    @JavascriptInterface
    fun hasSecondScreen(): Boolean {
        // Reports whether a second display is available, as decided by the display helper.
        return displayFunctions.hasSecondScreen()
    }

    @JavascriptInterface
    fun showSecondScreen(path: String) {
        // The path is passed to the display helper unchanged. navigateSecondScreen forwards a path
        // the same way.
        displayFunctions.showSecondScreen(path)
    }

    @JavascriptInterface
    fun sendToSecondScreen(data: String) {
        // The data string is forwarded without inspection.
        displayFunctions.sendToSecondScreen(data)
    }

    @JavascriptInterface
    fun hideSecondScreen() {
        displayFunctions.hideSecondScreen()
    }

    @JavascriptInterface
    fun navigateSecondScreen(path: String) {
        displayFunctions.navigateSecondScreen(path)
    }

    /** /////// CAMERA FUNCTIONS /////// */
    @JavascriptInterface
    fun startQrScanner() {
        // Starts scanning through the same helper instance exposed as the public
        // qrScannerFunctions field.
        qrScannerFunctions.startQrScanner()
    }

    @JavascriptInterface
    fun hasNativeQrScanner(): Boolean {
        // Lets the page check for a native scanner before calling startQrScanner.
        return qrScannerFunctions.hasNativeQrScanner()
    }


    /** /////// VERSION FUNCTIONS /////// */
    @JavascriptInterface
    fun getVersion(): Int {
        // getAppVersionNumber returns the same number as a String.
        return BuildConfig.VERSION_CODE
    }

    // Always false for this interface
    @JavascriptInterface
    fun isSecondScreen(): Boolean {
        // Returns a constant that does not consult displayFunctions, so it stays false even when
        // hasSecondScreen is true.
        return false
    }
}
