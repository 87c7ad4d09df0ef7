package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.net.URI

/**
 * Gestisce lo scanner QR nativo per la webapp.
 * Quando la webapp invoca `startQrScanner()`, viene chiamato
 * il callback `onShowScanner`; poi il risultato/annullamento viene
 * notificato alla webapp via evaluateJavascript sui callback globali
 * `window.qrScannerResult` / `window.qrScannerError`
 * / `window.qrScannerCancelled`.
 */
class QrScannerFunctions(
    private val mContext: Context,
    private val webView: WeakReference<WebView> = WeakReference(null)
) {
    /**
     * Callback invocato quando la webapp richiede lo scanner nativo.
     */
    var onShowScanner: (() -> Unit)? = null

    /**
     * Chiamato dalla webapp per aprire lo scanner nativo.
     */
    @JavascriptInterface
    fun startQrScanner() {
        // Only an Activity can post to the UI thread. With any other context the request is
        // ignored.
        if (mContext is Activity) {
            mContext.runOnUiThread {
                onShowScanner?.invoke()
            }
        }
    }

    /**
     * Chiamato quando l'utente ha scansionato un QR. Notifica la
     * webapp tramite il callback globale `window.qrScannerResult`.
     */
    fun onScanResult(decodedText: String) {
        // Only absolute http(s) URLs with a host reach window.qrScannerResult. Anything else
        // becomes 'invalid_url', and its text is never embedded in JS.
        if (!isValidUrl(decodedText)) {
            invokeCallback("window.qrScannerError('invalid_url')")
            return
        }
        invokeCallback("window.qrScannerResult('${escapeJs(decodedText)}')")
    }

    /**
     * Chiamato quando la scansione viene annullata.
     */
    fun onScanCancelled() {
        invokeCallback("window.qrScannerCancelled()")
    }

    private fun invokeCallback(jsCode: String) {
        // The WebView is read once. If it is gone, the result is silently lost.
        val wv = webView.get()
        if (wv != null && mContext is Activity) {
            mContext.runOnUiThread {
                wv.evaluateJavascript(jsCode, null)
            }
        }
    }

    /**
     * Validazione anti-injection: il valore deve essere un URL http(s)
     * assoluto e con host. Schemes file/javascript/data sono scartati.
     */
    private fun isValidUrl(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        return try {
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return false
            if (!uri.isAbsolute) return false
            if (uri.host.isNullOrBlank()) return false
            // Verifica anche parsabile come URL completo
            uri.toURL()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Escape per inserimento sicuro in JS string literal.
     */
    private fun escapeJs(s: String): String {
        // Backslashes go first, so the escapes added after them are not escaped twice.
        return s
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    /**
     * Lets the page check for the native scanner before calling startQrScanner.
     */
    @JavascriptInterface
    fun hasNativeQrScanner(): Boolean = true
}
