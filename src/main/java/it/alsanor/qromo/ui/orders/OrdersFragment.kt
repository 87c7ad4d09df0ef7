/*
 * Shows the order console in a WebView and links it to a native QR scanner. onCreateView sets up
 * the WebView, builds the console URL from the "env" preference, and registers a JavaScript
 * interface. That interface's show-scanner hook mounts a QrScannerFragment as a child. Scan
 * results, cancellations and errors go back to the page, and the scanner is then removed. When the
 * page asks for the camera, access is granted at once or deferred through a runtime-permission
 * launcher that holds the pending request. Back presses close the scanner first and then walk the
 * WebView history; the back callback is enabled only while one of these applies.
 */
package it.alsanor.qromo.ui.orders

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import it.alsanor.qromo.R
import it.alsanor.qromo.databinding.FragmentOrdersBinding
import it.alsanor.qromo.ui.QrScannerFragment
import it.alsanor.qromo.utils.SunmiHelper
import it.alsanor.qromo.utils.WebappInterface
import java.lang.ref.WeakReference

class OrdersFragment : Fragment(), QrScannerFragment.QrScannerListener {

    /**
     * Non-null only between onCreateView and onDestroyView, so WebView callbacks that arrive later
     * read null and return early.
     */
    private var binding: FragmentOrdersBinding? = null
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Holds the page's request while the system camera dialog is open; a second request before the
     * result arrives overwrites it, so only the latest is answered.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    private var webappInterface: WebappInterface? = null

    /**
     * Registered at field initialization, before the fragment is created, as the Activity Result
     * API requires.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Grants every resource the page asked for, not only video; the field is cleared just
            // after, so a later result cannot act on an old request.
            pendingPermissionRequest?.grant(pendingPermissionRequest?.resources)
        } else {
            pendingPermissionRequest?.deny()
        }
        pendingPermissionRequest = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentOrdersBinding.inflate(inflater, container, false)
        
        // This is a static switch, so it turns off remote debugging for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false)
        
        // inflate has just assigned binding, so the fallback view only satisfies the nullable
        // type.
        val currentBinding = binding ?: return View(requireContext())

        currentBinding.webViewOrders.settings.javaScriptEnabled = true
        currentBinding.webViewOrders.settings.domStorageEnabled = true
        // Lets media such as the camera stream start without a tap on the page.
        currentBinding.webViewOrders.settings.mediaPlaybackRequiresUserGesture = false

        currentBinding.webViewOrders.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                val requestedResources = request.resources
                // Any request that includes video capture takes this branch, and if granted, all
                // its resources are granted with it; requests without video are denied.
                if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    // With the permission already held, the request is granted at once and no
                    // dialog is shown.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(request.resources)
                    } else {
                        pendingPermissionRequest = request
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    request.deny()
                }
            }
        }
        
        // Handle keyboard visibility for WebView
        ViewCompat.setOnApplyWindowInsetsListener(currentBinding.webViewOrders) { view, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Example: root view 2000 px high with an 800 px keyboard inset gives the WebView a
            // height of 1200 px; the insets are returned unconsumed for other views.
            val layoutParams = view.layoutParams
            
            // IME shown: shrink the height by the bottom inset
            layoutParams.height = if (imeInsets.bottom > 0) {
                view.rootView.height - imeInsets.bottom
            } else {
                // IME hidden: restore MATCH_PARENT
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            view.layoutParams = layoutParams

            insets
        }
        
        //Load the QR Scanner function
        webappInterface = WebappInterface(requireContext(), WeakReference(binding?.webViewOrders))
        // Runs when the page asks for the scanner, mounting the child scanner fragment.
        webappInterface?.qrScannerFunctions?.onShowScanner = {
            showQrScanner()
        }
        // Exposed to page scripts as window.Android, for any host that isAllowedUrl lets load in
        // this WebView.
        currentBinding.webViewOrders.addJavascriptInterface(webappInterface!!, "Android")

        currentBinding.webViewOrders.webViewClient = object : WebViewClient() {
            // Older overload: returning false keeps the load in the WebView, while true cancels it
            // and hands the URL to an external viewer; a null URL is simply blocked.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                //check if the host is one of the allowed domains; any other opens in the browser
                Log.i("WebView", "shouldOverrideUrlLoading: $url")
                return if (url != null && isAllowedUrl(Uri.parse(url))) {
                    false // Allow loading
                } else {
                    if (url != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    true
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                //check if the host is one of the allowed domains; any other opens in the browser
                Log.i("WebView", "shouldOverrideUrlLoading: $request")
                // Newer overload with the same rule, taking the URL from the request.
                return if (request != null && isAllowedUrl(request.url)) {
                    false
                } else {
                    request?.url?.let { startActivity(Intent(Intent.ACTION_VIEW, it)) }
                    true
                }
            }

            // Fades the progress bar in and the WebView out over 200 ms while a page loads.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val bindingValue = binding ?: return
                // Show progress and hide WebView
                bindingValue.progressBarWebView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
                bindingValue.webViewOrders.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .start()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("OrdersFragment", "onPageFinished: $url")
                val bindingValue = binding ?: return
                // Hide progress bar and show WebView
                bindingValue.progressBarWebView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .start()
                bindingValue.webViewOrders.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()

                // Force the final state once the animations are over
                bindingValue.progressBarWebView.postDelayed({
                    // Runs 250 ms later, 50 ms after the 200 ms fades, so the page always ends
                    // fully visible and the progress bar hidden.
                    bindingValue.progressBarWebView.alpha = 0f
                    bindingValue.webViewOrders.alpha = 1f
                }, 250)
            }

            // Called after each history change, so the back callback follows canGoBack.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                updateBackCallbackState()
            }

        }

        val sharedPref =
            requireContext().getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        // Falls back to "qromo.it" when no environment has been stored.
        val env = sharedPref.getString("env", "qromo.it")
        val protocol = if (env?.startsWith("192.168") == true) {
            "http://"
        } else {
            "https://"
        }

        // Starts disabled, so system back leaves the fragment until there is history or a scanner
        // to handle.
        backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                val scannerFragment = childFragmentManager.findFragmentByTag(TAG_QR_SCANNER)
                val webView = binding?.webViewOrders

                // An open scanner takes precedence over WebView history.
                if (scannerFragment != null) {
                    onQrScannerCancelled()
                } else if (webView?.canGoBack() == true) {
                    webView.goBack()
                    // Re-evaluate after the back navigation is processed
                    webView.post {
                        updateBackCallbackState()
                    }
                }
            }
        }

        // Bound to viewLifecycleOwner, so the callback is removed automatically when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backCallback!!
        )

        Log.i("WebView", "onCreateView: $protocol$env/console/new/")
        currentBinding.webViewOrders.loadUrl("${protocol}${env}/console/new/")

        return binding?.root ?: View(requireContext())
    }

    /*
    QR Scanner
     */
    private fun showQrScanner() {
        val binding = binding ?: return
        binding.qrScannerContainer.visibility = View.VISIBLE
        
        val scannerFragment = QrScannerFragment()
        scannerFragment.setListener(this)
        
        // commitNow runs the transaction synchronously, so the tag lookup in
        // updateBackCallbackState already finds the scanner.
        childFragmentManager.beginTransaction()
            .replace(R.id.qrScannerContainer, scannerFragment, TAG_QR_SCANNER)
            .commitNow()

        updateBackCallbackState()
    }

    private fun hideQrScanner() {
        val binding = binding ?: return
        val fragment = childFragmentManager.findFragmentByTag(TAG_QR_SCANNER)
        
        if (fragment != null) {
            // Synchronous removal, so the following state update no longer sees the scanner.
            childFragmentManager.beginTransaction()
                .remove(fragment)
                .commitNow()
        }
        
        binding.qrScannerContainer.visibility = View.GONE

        updateBackCallbackState()
    }

    override fun onQrScanned(decodedText: String) {
        // The result reaches the page before the scanner is torn down.
        webappInterface?.qrScannerFunctions?.onScanResult(decodedText)
        hideQrScanner()
    }

    override fun onQrScannerCancelled() {
        webappInterface?.qrScannerFunctions?.onScanCancelled()
        hideQrScanner()
    }

    override fun onQrScannerError(error: String) {
        // Safely escape the error string before passing it to JavaScript
        val safeError = error
            .replace("\\", "\\\\")  // Escape backslashes first
            .replace("'", "\\'")    // Then escape quotes

        // Unlike results and cancellations, errors call the page's global qrScannerError directly.
        // Example: "it's" becomes it\'s inside the single-quoted literal, and backslashes are
        // escaped first so the added ones are not doubled.
        binding?.webViewOrders?.evaluateJavascript(
            "window.qrScannerError('$safeError')",
            null
        )
        hideQrScanner()
    }

    // The console's own host (env) or an allowed domain, with the port they name, or a subdomain of one
    private fun isAllowedUrl(uri: Uri?): Boolean {
        // The preference is read again on every check, so a changed env applies to the next
        // navigation.
        val env = context?.getSharedPreferences("qromosun", Context.MODE_PRIVATE)?.getString("env", "qromo.it")
        return (WebappInterface.allowedDomains + listOfNotNull(env)).any {
            // Matches an exact authority (host plus any port) or a host ending in a dot plus the
            // entry. Example: for "qromo.it", both "qromo.it" and "shop.qromo.it" pass,
            // "evilqromo.it" fails, and "qromo.it:8080" fails because its authority carries the
            // port.
            uri?.authority == it || uri?.host?.endsWith(".$it") == true
        }
    }

    private fun updateBackCallbackState() {
        // Check if fragment is attached to avoid crashes
        if (!isAdded) return
        
        val isQrScannerVisible = childFragmentManager.findFragmentByTag(TAG_QR_SCANNER) != null
        val canGoBack = binding?.webViewOrders?.canGoBack() ?: false
        
        // Enabled while either the scanner or the history can absorb a back press; otherwise back
        // goes to the activity.
        backCallback?.isEnabled = isQrScannerVisible || canGoBack
    }

    companion object {
        private const val TAG_QR_SCANNER = "qr_scanner"
    }

    override fun onResume() {
        super.onResume()
        val ctx = context ?: return
        // Every return to the foreground calls SunmiHelper's stopSearchIfSearching; this is
        // skipped when the fragment is detached.
        SunmiHelper.getInstance().stopSearchIfSearching(ctx)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping these references makes late callbacks see null and stop.
        webappInterface = null
        backCallback = null
        binding = null
    }
}
