/*
 * Connects a web app running in a WebView to a Stripe Terminal card reader. It reads the API host
 * from the saved "env" preference and initialises the shared API client. It then asks StripeHelper
 * to find and connect a reader and, for payments, to collect one with a client secret. Results
 * reach the page as JavaScript that first checks a global function exists, so a page without that
 * handler ignores the message. The WebView is held weakly, and scripts run only when the context
 * is an Activity. A TabActivity's second screen is hidden while a payment runs and shown again
 * when it ends.
 */
package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.stripe.stripeterminal.Terminal
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.stripe.ReaderType
import it.alsanor.qromo.stripe.StripeHelper
import it.alsanor.qromo.utils.API
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * With the default empty WeakReference, connecting and paying still happen, but no result or
 * progress ever reaches a page.
 */
class StripeFunctions(val mContext: Context, val webView: WeakReference<WebView> = WeakReference(null)) {

    fun activateLocalTerminal(refreshToken:String, locationId:String, businessId:String, readerType:String) {
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        val env = sharedPref.getString("env", "qromo.it")
        val protocol = if(env != null && env.startsWith("192.168")) "http://" else "https://"
        // Only the exact host "qromo.it" counts as production; every other host passes false to
        // findReader.
        val isProduction = (env == "qromo.it")

        // Any unrecognised value, including an empty string, falls back to BLUETOOTH.
        val currentReaderType = when(readerType) {
            "handoff" -> ReaderType.S700
            "tap_on_phone" -> ReaderType.TAP_ON_PHONE
            else -> ReaderType.BLUETOOTH
        }

        Log.i("StripeFunctions", "activateLocalTerminal: $protocol$env/API/v1 $readerType")
        // StripeHelper is initialised inside the callback, before the result is checked; a null
        // result is treated as failure and reported as a connection error.
        API.getInstance().init("$protocol$env/API/v1", refreshToken, businessId) {
            StripeHelper.getInstance().init(mContext.applicationContext)

            if (it != null) {
                StripeHelper.getInstance().findReader(isProduction, locationId, currentReaderType, { reader ->
                    if (reader != null) {
                        if (webView.get() != null) {
                            if(mContext is Activity) {
                                mContext.runOnUiThread {
                                    // JSONObject.quote turns readerType into a quoted, escaped JS
                                    // string literal, so quotes in it stay inside the argument.
                                    webView.get()?.evaluateJavascript("if(typeof successTapPhoneConnection === 'function') { successTapPhoneConnection(${JSONObject.quote(readerType)}) }") {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                            }
                        }

                    } else {
                        Log.d("WebappInterface", "activateLocalTerminal failed")
                        // Uses the default readerType, and "nfc_connection" makes the page call
                        // failedTapPhoneConnection(null).
                        sendMessageTapPhone("nfc_connection")
                    }
                }, { progress ->
                    if (webView.get() != null) {
                        if(mContext is Activity) {
                            mContext.runOnUiThread {
                                Log.i("StripeFunctions", "updateProgress: $progress")
                                // progress is inserted unquoted, so its string form must be a
                                // valid JavaScript expression such as a number.
                                webView.get()?.evaluateJavascript("if(typeof notifyBluetoothUpdateProgress === 'function') { notifyBluetoothUpdateProgress($progress) }") {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                })
            } else {
                Log.d("WebappInterface", "activateLocalTerminal failed")
                sendMessageTapPhone("nfc_connection")
            }
        }
    }

    fun payWithLocalTerminal(clientSecret:String, readerType:String, locationId:String, refreshToken:String, businessId:String) {
        // Unlike activateLocalTerminal, StripeHelper is initialised before the API client, even if
        // API init later fails.
        StripeHelper.getInstance().init(mContext.applicationContext)

        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        val env = sharedPref.getString("env", "qromo.it")
        val protocol = if(env != null && env.startsWith("192.168")) "http://" else "https://"
        val isProduction = (env == "qromo.it")

        val currentReaderType = when(readerType) {
            "handoff" -> ReaderType.S700
            "tap_on_phone" -> ReaderType.TAP_ON_PHONE
            else -> ReaderType.BLUETOOTH
        }

        API.getInstance().init("$protocol$env/API/v1", refreshToken, businessId) {
            if(it != null) {
                StripeHelper.getInstance().findReader(isProduction, locationId, currentReaderType, { reader ->
                    if(reader != null) {
                        // The second screen is hidden only once a reader is found, so the failure
                        // branches below have nothing to restore.
                        hideSecondScreen()
                        StripeHelper.getInstance().payWithLocalTerminal(clientSecret) { result ->
                            Log.d("WebappInterface", "payWithTapOnThePhone r $result")
                            // Restored on every result, whether the payment succeeded or not.
                            showSecondScreen()
                            // "success" calls successTapPhoneConnection with this readerType,
                            // "nfc_connection" calls failedTapPhoneConnection, and any other
                            // result is passed as the message of failedTapPhonePayment.
                            sendMessageTapPhone(result, readerType)
                        }
                    } else {
                        Log.d("WebappInterface", "payWithTapOnThePhone failed")
                        sendMessageTapPhone("nfc_connection")
                    }
                }, { progress ->
                    if (webView.get() != null) {
                        if(mContext is Activity) {
                            mContext.runOnUiThread {
                                webView.get()?.evaluateJavascript("if(typeof notifyBluetoothUpdateProgress === 'function') { notifyBluetoothUpdateProgress($progress) }") {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                })
            } else {
                Log.d("WebappInterface", "payWithTapOnThePhone failed")
                sendMessageTapPhone("nfc_connection")
            }
        }
    }

    fun getStripeTerminalId(): String {
        // getConnectedReader throws IllegalStateException while Terminal is uninitialised; a
        // second failure yields null rather than propagating.
        val reader = try {
            Terminal.getInstance().getConnectedReader()
        } catch (e: IllegalStateException) {
            // Terminal not initialized yet: initialize it and retry once
            StripeHelper.getInstance().init(mContext.applicationContext)
            try {
                Terminal.getInstance().getConnectedReader()
            } catch (e: IllegalStateException) {
                Log.i("StripeTerminal", "terminal init failed, no id available")
                null
            }
        }

        // Returns "" when no reader is connected or the reader has no serial number.
        reader?.let { nonNullReader ->
            nonNullReader.serialNumber?.let { serialNumber ->
                return serialNumber
            }
        }

        return ""
    }

    /**
     * Delegates to StripeHelper; the page learns the outcome only through whatever callback the
     * interrupted operation later fires.
     */
    fun cancelCurrentAction() {
        StripeHelper.getInstance().cancelAction()
    }

    private fun hideSecondScreen() {
        (mContext as? TabActivity)?.let { tabActivity ->
            tabActivity.runOnUiThread {
                tabActivity.secondScreenPresentation?.hide()
                Log.d("StripeFunctions", "Second screen hidden for payment")
            }
        }
    }

    private fun showSecondScreen() {
        (mContext as? TabActivity)?.let { tabActivity ->
            tabActivity.runOnUiThread {
                tabActivity.secondScreenPresentation?.show()
                Log.d("StripeFunctions", "Second screen restored after payment")
            }
        }
    }

    private fun sendMessageTapPhone(message: String = "nfc_connection", readerType: String = "tap_on_phone") {
        // The weak reference is read when the 300 ms delay ends, not when it is scheduled, so a
        // WebView released in between receives nothing.
        Handler(Looper.getMainLooper()).postDelayed({
            if(webView.get() != null) {
                if(mContext is Activity) {
                    // Already on the main looper here, so runOnUiThread runs the block
                    // immediately.
                    mContext.runOnUiThread {
                        when(message) {
                            "success" -> {
                                webView.get()?.evaluateJavascript("if(typeof successTapPhoneConnection === 'function') { successTapPhoneConnection(${JSONObject.quote(readerType)}) }") {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                            "nfc_connection" -> {
                                webView.get()?.evaluateJavascript("if(typeof failedTapPhoneConnection === 'function') { failedTapPhoneConnection(null) }") {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                            else -> {
                                webView.get()?.evaluateJavascript("if(typeof failedTapPhonePayment === 'function') { failedTapPhonePayment(${JSONObject.quote(message)}) }") {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                }
            }
        }, 300)
    }
}
