/*
 * Bridges device state to JavaScript in the WebView. It reads the stored device id and sound
 * setting from the "qromosun" preferences, fetches the FCM token asynchronously, and calls page
 * functions on the UI thread. JavaScript runs only while the weakly held WebView is still alive
 * and the context is an Activity. It also returns a payment result to the calling activity through
 * setResult and finish, and passes TabActivity's pending external payment request to the page,
 * marking it processed afterwards.
 */
package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.API
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The WebView reference defaults to an empty one. An instance built without a WebView can still
 * use triggerIntentBack, but every method that posts JavaScript does nothing.
 */
class DeviceFunctions(
    private val mContext: Context,
    private val webView: WeakReference<WebView> = WeakReference(null)
) {

    /** Trigger the JavaScript function to update business device information. */
    fun updateDevice(): String {
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        val deviceId = sharedPref.getString("deviceId", null)
        val sound = sharedPref.getInt("sound", 0)

        // The token arrives later, so updateDevice returns before the script runs. The returned id
        // does not confirm that the page was updated.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("WebappInterface", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // A successful task with a null result ends here without logging.
            val token = task.result ?: return@addOnCompleteListener

            Log.d("WebappInterface", "FCM token retrieved")

            // The reference is read again with ?. inside the posted block because it may be
            // cleared between this check and the UI-thread run.
            if (webView.get() != null && (mContext is Activity)) {
                mContext.runOnUiThread {
                    webView.get()?.evaluateJavascript(
                        "updateBusinessDevice('${deviceId}', '${token}', ${sound})"
                    ) {
                        Log.d("WebappInterface", "JS executed")
                    }
                }
            }
        }

        // With no stored id the caller gets "", but the script built above receives the text
        // 'null', because Kotlin writes null into string templates that way.
        return deviceId ?: ""
    }

    /**
     * Unlike updateDevice, no token is fetched; the page receives a literal JS null token.
     */
    fun logout() {
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        val deviceId = sharedPref.getString("deviceId", null)
        val sound = sharedPref.getInt("sound", 0)

        if (webView.get() != null && (mContext is Activity)) {
            mContext.runOnUiThread {
                webView.get()?.evaluateJavascript(
                    "updateBusinessDevice('$deviceId', null, ${sound})"
                ) {
                    Log.d("WebappInterface", "JS executed")
                }
            }
        }

        // If logout is called off the UI thread, this reset can run before the posted script.
        API.getInstance().reset()
    }

    fun triggerIntentBack(status: String) {
        Log.d("DeviceFunctions", "Sending payment result to app: status=$status")
        // A non-Activity context returns without setting any result.
        val activity = mContext as? Activity ?: return
        val resultIntent = Intent().apply {
            putExtra("isValid", true)
            putExtra("status", status)
        }

        // Set the result and finish the activity
        try {
            if (!activity.isDestroyed && !activity.isFinishing) {
                // Only the exact string "OK" maps to RESULT_OK. Any other value, for example "ok"
                // or "KO", gives RESULT_CANCELED, and the raw status still travels in the extras.
                activity.setResult(if (status == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED, resultIntent)
                // Use runOnUiThread to ensure finish() is called on the main thread
                activity.runOnUiThread {
                    // The check is repeated because the posted block may run after the activity
                    // has started finishing.
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        activity.finish()
                        Log.d("DeviceFunctions", "Payment result sent via setResult and activity finished")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DeviceFunctions", "Failed to send payment result: ${e.message}", e)
        }
    }

    fun isThereExternalPaymentIntent() {
        // The pending request and the processed flag both live on TabActivity, so any other
        // context returns here.
        val activity = mContext as? TabActivity ?: return

        // Skip any checks if this intent was already processed
        if (activity.hasProcessedPaymentIntent) {
            Log.d("DeviceFunctions", "Payment intent already processed, skipping")
            return
        }

        val paymentRequest = activity.paymentRequest

        if (paymentRequest == null) {
            Log.d("DeviceFunctions", "No external payment intent found")
            return
        }

        Log.d("DeviceFunctions", "External payment intent detected: amount=${paymentRequest.amount}")

        if (webView.get() != null && (mContext is Activity)) {
            activity.runOnUiThread {
                // quote builds a complete, escaped JS string literal including its quotes, while
                // amount is inserted as is.
                val escapedDescription = JSONObject.quote(paymentRequest.description)
                // The processed flag is set only in the completion callback, so it stays false if
                // the WebView is gone.
                webView.get()?.evaluateJavascript(
                    "handlePaymentIntentFromExternal(${paymentRequest.amount}, $escapedDescription)"
                ) {
                    // Mark as processed once the JS has executed
                    activity.hasProcessedPaymentIntent = true
                    Log.d("WebappInterface", "JS executed for external payment intent")
                }
            }
        }
    }
}
