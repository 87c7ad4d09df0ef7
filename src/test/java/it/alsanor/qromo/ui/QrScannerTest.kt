/*
 * Robolectric tests of the page's QR scanner bridge. Each test starts a TabActivity, takes the
 * object registered as the "Android" JavaScript interface on the orders WebView, and calls it as
 * the page would, then idles the main looper so posted work runs. Outcomes are read from three
 * places: the script entries in ConsoleWebView.events, whether any child fragment is a
 * QrScannerFragment, and the scanner container's visibility. Frames are pushed straight into the
 * fragment's onFrame, so a scan needs no camera image.
 */
package it.alsanor.qromo.ui

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.WebappInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ConsoleWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class QrScannerTest {

    private lateinit var activity: TabActivity
    private lateinit var android: WebappInterface

    @Before
    fun start() {
        // Answered at the app's first start; a pending request would turn the camera request down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() takes the activity through create, start and resume, so the WebView and its
        // JavaScript interface exist before the lookup below.
        activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        android = shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface
        // ConsoleWebView.events is reached through the class, not through one activity, so entries
        // from startup or from an earlier activity must be cleared for each test to see only the
        // calls it causes.
        ConsoleWebView.events.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Filters under the list's own monitor, so a writer that holds the same monitor can't change
     * the list while it is being read.
     */
    private fun js() = synchronized(ConsoleWebView.events) { ConsoleWebView.events.filter { it.startsWith("js ") } }

    /**
     * The scanner sits in the child manager of one of the activity's fragments, so the search
     * flattens one level of children; null means no scanner is open.
     */
    private fun scanner(): QrScannerFragment? = activity.supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments }
        .filterIsInstance<QrScannerFragment>().firstOrNull()

    private fun container() = activity.findViewById<View>(R.id.qrScannerContainer)!!

    /** A luminance frame holding a QR code of text, with rows padded to a wider stride as a camera gives them. */
    private fun scan(text: String) {
        val size = 240
        // Pixel (x, y) is at byte y * stride + x, so each 240-pixel row is followed by 16 padding
        // bytes; for example, (3, 2) is byte 515. The fragment must use the stride and not the
        // width to find where each row starts.
        val stride = 256
        // Level M: zxing 3.5.4 can't read back its own level-L code of javascript:alert(1) (mask 6).
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
        // The frame starts all white (255), and the loop then sets each dark module of the matrix
        // to 0, leaving the padding white.
        val bytes = ByteArray(stride * size) { 255.toByte() }
        for (y in 0 until size) for (x in 0 until size) {
            if (matrix[x, y]) bytes[y * stride + x] = 0
        }
        android.startQrScanner()
        idle()
        val fragment = scanner()!!
        // A flat grey frame with no code goes first, then the coded frame twice. The assertions
        // expect exactly one page call in all, so neither the empty frame nor the repeated code
        // adds a second one.
        fragment.onFrame(ByteArray(stride * size) { 128.toByte() }, size, size, stride)
        fragment.onFrame(bytes, size, size, stride)
        fragment.onFrame(bytes, size, size, stride)
        idle()
    }

    @Test
    fun scannerShowsAndBackCancelsIt() {
        assertTrue(android.hasNativeQrScanner())
        android.startQrScanner()
        idle()
        assertNotNull(scanner())
        assertEquals(View.VISIBLE, container().visibility)

        // Back goes through the dispatcher, as a system back press would, so the scanner's enabled
        // callback takes it before the activity does.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf("js window.qrScannerCancelled()"), js())
        assertNull(scanner())
        assertEquals(View.GONE, container().visibility)
        // The next back leaves the page to the activity again.
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun scannedCodeReachesThePageOnceAndOnlyAsHttpUrl() {
        scan("https://example.com/t/1")
        // The code was decoded from two frames, yet exactly one result reaches the page, passed as
        // a single-quoted JavaScript string.
        assertEquals(listOf("js window.qrScannerResult('https://example.com/t/1')"), js())
        assertNull(scanner())

        // A fresh activity: the first scanner's camera permission request is still unanswered here.
        start()
        // A javascript: URL decodes like any other code but is refused with invalid_url instead of
        // being passed on, and the scanner still closes.
        scan("javascript:alert(1)")
        assertEquals(listOf("js window.qrScannerError('invalid_url')"), js())
        assertNull(scanner())
    }

    @Test
    fun deniedPermissionOrCameraThatCannotStartReportsAnError() {
        android.startQrScanner()
        idle()
        // The user turns the camera permission down.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("js window.qrScannerError('camera_permission_denied')"), js())
        assertNull(scanner())

        ConsoleWebView.events.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        android.startQrScanner()
        // With the permission granted, the fragment tries to start the camera and that start fails
        // here. The error may come from other work, so the loop polls for up to 15 s, idling the
        // looper every 20 ms until a call appears.
        val end = System.currentTimeMillis() + 15_000
        while (js().isEmpty() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        val calls = js()
        assertEquals(calls.toString(), 1, calls.size)
        // Only the error's form is checked (exactly one qrScannerError call with a non-empty
        // code), since this test does not fix which code a failed start gives.
        assertTrue(calls[0], calls[0].startsWith("js window.qrScannerError('") && calls[0] != "js window.qrScannerError('')")
        assertNull(scanner())
    }
}
