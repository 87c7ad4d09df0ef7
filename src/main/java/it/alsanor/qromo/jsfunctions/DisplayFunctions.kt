package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.webkit.WebView
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.ui.SecondScreenPresentation
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Functions for driving a presentation on a secondary display.
 */
class DisplayFunctions(
    private val mContext: Context,
    private val webView: WeakReference<WebView> = WeakReference(null)
) {

    /**
     * Check if a secondary display is available.
     */
    fun hasSecondScreen(): Boolean {
        // The list includes the built-in display, so two or more means at least one secondary
        // display.
        val displayManager = mContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        Log.d("DisplayFunctions", "hasSecondScreen: found ${displays.size} displays")
        return displays.size >= 2
    }

    /**
     * Show a SecondScreenPresentation on the secondary display and load a specific path in it.
     */
    fun showSecondScreen(path: String) {
        // A non-Activity context returns without any JS callback.
        if (mContext !is Activity) return

        mContext.runOnUiThread {
            try {
                val displayManager = mContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val displays = displayManager.displays

                Log.d("DisplayFunctions", "showSecondScreen: found ${displays.size} displays")

                if (displays.size < 2) {
                    Log.w("DisplayFunctions", "No secondary display found")
                    // jsCallback inserts args verbatim, so the argument carries its own JS quotes.
                    jsCallback("onSecondScreenError", "'no_display'")
                    return@runOnUiThread
                }

                // Use the second display in the list
                val secondDisplay = displays[1]
                // Only displays[1] is used. Any further displays are ignored.
                Log.d("DisplayFunctions", "Using display: ${secondDisplay.name} (id=${secondDisplay.displayId})")

                // An Activity that is not a TabActivity returns here without any callback.
                val tabActivity = mContext as? TabActivity ?: return@runOnUiThread

                // Dismiss existing presentation
                tabActivity.secondScreenPresentation?.dismiss()

                // Create new presentation on the secondary display
                val presentation = SecondScreenPresentation(mContext, secondDisplay)
                // Kept on the activity so hide, send and navigate can reach the same presentation
                // later.
                tabActivity.secondScreenPresentation = presentation
                presentation.show()

                // Load the requested path
                val url = buildUrl(path)
                Log.d("DisplayFunctions", "showSecondScreen: loading $url")
                presentation.loadUrl(url)

                // Reported as soon as loadUrl is called, not when the page has finished loading.
                jsCallback("onSecondScreenShow", JSONObject.quote(url))
            } catch (e: Exception) {
                Log.e("DisplayFunctions", "showSecondScreen error", e)
                // When e.message is null, toString() gives "null", which is passed as a quoted
                // string.
                jsCallback("onSecondScreenError", JSONObject.quote(e.message.toString()))
            }
        }
    }

    /**
     * Hide (dismiss) the second screen presentation.
     */
    fun hideSecondScreen() {
        if (mContext !is Activity) return

        mContext.runOnUiThread {
            val tabActivity = mContext as? TabActivity
            // Hiding when nothing is shown is a no-op and fires no onSecondScreenHide.
            if (tabActivity?.secondScreenPresentation != null) {
                tabActivity.secondScreenPresentation?.dismiss()
                tabActivity.secondScreenPresentation = null
                Log.d("DisplayFunctions", "hideSecondScreen: dismissed")
                // Empty args produce the call onSecondScreenHide().
                jsCallback("onSecondScreenHide", "")
            }
        }
    }

    /**
     * Send data to the second screen WebView by calling updateOrder() in JS.
     * The data is escaped for injection into JS single quotes.
     */
    fun sendToSecondScreen(data: String) {
        if (mContext !is Activity) return

        mContext.runOnUiThread {
            val tabActivity = mContext as? TabActivity ?: return@runOnUiThread
            val presentation = tabActivity.secondScreenPresentation

            if (presentation == null) {
                Log.w("DisplayFunctions", "sendToSecondScreen: no active presentation")
                return@runOnUiThread
            }

            // The data is wrapped in single quotes in JS, so escape backslashes, single quotes and line terminators.
            val escaped = data
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")

            // Backslashes must be doubled before quotes are escaped. Reversing the order would
            // turn \' into \\' and end the string early. Example: it's becomes it\'s.
            Log.d("DisplayFunctions", "sendToSecondScreen: sending data")
            presentation.evaluateJavascript("updateOrder('$escaped')")
        }
    }

    /**
     * Navigate the second screen WebView to a different path.
     */
    fun navigateSecondScreen(path: String) {
        if (mContext !is Activity) return

        mContext.runOnUiThread {
            val tabActivity = mContext as? TabActivity ?: return@runOnUiThread
            val presentation = tabActivity.secondScreenPresentation

            if (presentation == null) {
                Log.w("DisplayFunctions", "navigateSecondScreen: no active presentation")
                jsCallback("onSecondScreenError", "'no_presentation'")
                return@runOnUiThread
            }

            val url = buildUrl(path)
            Log.d("DisplayFunctions", "navigateSecondScreen: $url")
            presentation.loadUrl(url)
            jsCallback("onSecondScreenNavigate", JSONObject.quote(url))
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Build a full URL from a relative path, using the stored environment.
     * Local network hosts (192.168.*) are reached over plain http.
     */
    private fun buildUrl(path: String): String {
        // Read environment from the SharedPreferences (same as PreferencesFunctions uses)
        val prefs = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        // Falls back to qromo.it when no env has been stored.
        val domain = prefs.getString("env", "qromo.it") ?: "qromo.it"
        val scheme = if (domain.startsWith("192.168")) "http://" else "https://"
        return "${scheme}${domain}/${path.trimStart('/')}"
    }

    /**
     * evaluateJavascript has to run on the UI thread, and every caller here is inside
     * runOnUiThread. The typeof guard avoids a ReferenceError when the page defines no handler,
     * logging to the console instead.
     */
    private fun jsCallback(functionName: String, args: String) {
        if (mContext is Activity) {
            webView.get()?.evaluateJavascript(
                "if(typeof $functionName === 'function') $functionName($args); " +
                "else console.log('SecondScreen: $functionName', $args)"
            ) { }
        }
    }
}
