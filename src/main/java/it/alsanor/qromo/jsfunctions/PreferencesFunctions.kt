/*
 * Exposes a whitelisted subset of the "qromosun" preferences and the device build identifiers to
 * callers. Each typed getter and setter checks the key against the list for its own type. Unknown
 * keys read as null, -1 or false, and writes to them are dropped without error. setEnvironment
 * stores a domain under "env", the same key DisplayFunctions.buildUrl reads, and can reload the
 * WebView on that domain.
 */
package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.os.Build
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * A key allowed for one type cannot be read or written through another type's accessors.
 */
class PreferencesFunctions(
    private val mContext: Context,
    private val webView: WeakReference<WebView> = WeakReference(null)
) {
    // Whitelist of allowed preference keys
    private val allowedStringKeys = listOf(
        "excludedCategories",
        "excludedStations",
        "fiscal_ip",
        "cashmatic_ip"
    )

    /**
     * getIntPreference returns -1 both for a rejected key and for an allowed key that has never
     * been set.
     */
    private val allowedIntKeys = listOf(
        "sound",
        "fiscalMode",
        "ereceiptMode"
    )

    private val allowedBooleanKeys = listOf(
        "fixedSizeRight",
        "fontDoubleSize",
        "printTotal",
        "allowActions",
        "printBig",
        "qrFiscalReceipt",
        "rtNotNative",
        "allowLocalReceiptPrint",
        "printProductsSeparately"
    )

    /**
     * Both values are read from Build on every access.
     */
    val manufacturer: String
        get() = Build.MANUFACTURER

    val device: String
        get() = Build.DEVICE

    fun setEnvironment(env: Int, refresh: Boolean) {
        // Indexes outside 0..3 fall back to 0. For example, 5 or -1 becomes 0 and selects the
        // alpha domain, while 3 reaches the else branch below.
        val environment = when {
            env > 3 -> 0
            env < 0 -> 0
            else -> env
        }

        val domain = when (environment) {
            0 -> "qromoalpha.it"
            1 -> "qromobeta.it"
            2 -> "qromotest.it"
            else -> "qromo.it"
        }

        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads, such as buildUrl, already see the new domain.
        with(sharedPref.edit()) {
            putString("env", domain)
            apply()
        }

        // The reload happens only when refresh is requested; otherwise the new domain applies only
        // to URLs built afterwards.
        if (refresh && webView.get() != null && (mContext is Activity)) {
            mContext.runOnUiThread {
                webView.get()?.loadUrl("https://$domain/console/new/")
            }
        }
    }

    fun getStringPreference(key: String): String? {
        if (!allowedStringKeys.contains(key)) return null
        return mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
            .getString(key, null)
    }

    fun setStringPreference(key: String, value: String) {
        if (!allowedStringKeys.contains(key)) return
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(key, value)
            apply()
        }
    }

    fun getIntPreference(key: String): Int {
        if (!allowedIntKeys.contains(key)) return -1
        return mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
            .getInt(key, -1)
    }

    fun setIntPreference(key: String, value: Int) {
        if (!allowedIntKeys.contains(key)) return
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putInt(key, value)
            apply()
        }
    }

    /**
     * A rejected key returns false regardless of defaultValue. An allowed but unset key returns
     * defaultValue.
     */
    fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean {
        if (!allowedBooleanKeys.contains(key)) return false
        return mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
            .getBoolean(key, defaultValue)
    }

    fun setBooleanPreference(key: String, value: Boolean) {
        if (!allowedBooleanKeys.contains(key)) return
        val sharedPref = mContext.getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean(key, value)
            apply()
        }
    }
}
