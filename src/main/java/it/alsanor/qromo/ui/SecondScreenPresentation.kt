package it.alsanor.qromo.ui

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import it.alsanor.qromo.databinding.PresentationSecondScreenBinding

/**
 * Shows a WebView on a secondary display. The binding is inflated at construction, so loadUrl and
 * evaluateJavascript work before and after show().
 */
class SecondScreenPresentation(context: Context, display: Display) : Presentation(context, display) {

    private val binding = PresentationSecondScreenBinding.inflate(layoutInflater)

    init {
        binding.webViewSecondScreen.settings.javaScriptEnabled = true
        binding.webViewSecondScreen.settings.domStorageEnabled = true

        binding.webViewSecondScreen.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBarSecondScreen.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("SecondScreenPresentation", "onPageFinished: $url")
                binding.progressBarSecondScreen.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
    }

    fun loadUrl(url: String) {
        Log.d("SecondScreenPresentation", "loadUrl: $url")
        binding.webViewSecondScreen.loadUrl(url)
    }

    fun evaluateJavascript(js: String) {
        binding.webViewSecondScreen.evaluateJavascript(js, null)
    }
}
