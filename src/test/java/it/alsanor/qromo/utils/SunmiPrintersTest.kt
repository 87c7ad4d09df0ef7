/*
 * Robolectric tests of the printer calls the page makes through the "Android" interface: printing
 * on the built-in printer, searching cloud printers, and setting a printer's Wi-Fi. The system
 * properties sunmi.printer.out, sunmi.cloudPrinters and sunmi.wifi supply the printer side, and
 * clearSettings removes them after each test. Search and Wi-Fi results come back later as page
 * calls, so awaitJs polls the recorded script calls until every expected one is there.
 */
package it.alsanor.qromo.utils

import android.Manifest
import android.os.Looper
import android.webkit.WebView
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.ConsoleWebView
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class SunmiPrintersTest {

    private lateinit var controller: ActivityController<TabActivity>
    private lateinit var android: WebappInterface

    @Before
    fun launch() {
        ConsoleWebView.events.clear()
        controller = Robolectric.buildActivity(TabActivity::class.java).setup()
        android = shadowOf(controller.get().findViewById<WebView>(R.id.webViewOrders))
            .getJavascriptInterface("Android") as WebappInterface
    }

    @After
    fun clearSettings() {
        // System properties are JVM-wide and outlive a test, so one left set would feed the
        // printers of the next test.
        listOf("sunmi.printer.out", "sunmi.cloudPrinters", "sunmi.wifi").forEach { System.clearProperty(it) }
    }

    /**
     * Granted together so search and Wi-Fi calls go ahead; the permission test leaves them out to
     * see the request path.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    )

    private fun js() = synchronized(ConsoleWebView.events) {
        ConsoleWebView.events.filter { it.startsWith("js ") }.map { it.removePrefix("js ") }
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), running the main looper each round. The
     * final assert fails with the calls seen so far as its message.
     */
    private fun awaitJs(vararg expected: String) {
        repeat(250) {
            if (js().containsAll(expected.toList())) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(js().toString(), js().containsAll(expected.toList()))
    }

    /**
     * Base64 of the string's UTF-8 bytes, which is how Wi-Fi names appear in onFoundWifi and are
     * passed back to connectPrinterWifi.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun printSendsTheTextToTheInnerPrinter() {
        val out = File.createTempFile("inner-printer", ".txt").apply { deleteOnExit() }
        System.setProperty("sunmi.printer.out", out.path)
        android.print("Ciao\n")
        // print has written the text by the time it returns, since the file is read straight after
        // the call.
        assertEquals("Ciao\n", out.readText())
    }

    @Test
    fun withoutPermissionsPrinterCallsRequestThemAndAnswerFalse() {
        assertFalse(android.startSearchPrinters())
        // The bridge asks for the missing permissions with request code 100 and answers false
        // rather than searching.
        assertEquals(100, shadowOf(controller.get()).lastRequestedPermission.requestCode)
        assertFalse(android.searchPrinterWifi("sn", "00:11:22:33:44:55"))
    }

    @Test
    fun searchReportsEachPrinterWithItsNameEscaped() {
        // Printers are name|mac pairs separated by commas. The second name holds an apostrophe and
        // a backslash to exercise escaping.
        System.setProperty("sunmi.cloudPrinters", "CloudPrinter-1|00:11:22:33:44:55,Kitchen's \\ bar|66:77:88:99:AA:BB")
        grant()
        assertTrue(android.startSearchPrinters())
        // In the page call, ' becomes \' and \ becomes \\, so Kitchen's \ bar arrives as
        // 'Kitchen\'s \\ bar'.
        awaitJs("onFoundPrinter('CloudPrinter-1', '00:11:22:33:44:55')", "onFoundPrinter('Kitchen\\'s \\\\ bar', '66:77:88:99:AA:BB')")
        assertTrue(android.stopSearchPrinters())
    }

    @Test
    fun searchLeftRunningStopsWhenTheConsoleResumes() {
        grant()
        assertTrue(android.startSearchPrinters())
        // Without sunmi.cloudPrinters the search finds Kitchen's at 66:77:88:99:AA:BB, as the next
        // test shows. After a pause and resume, 25 rounds of about 20 ms still report no printer,
        // so the search has ended.
        controller.pause().resume()
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(js().toString(), js().any { it.startsWith("onFoundPrinter") })
    }

    @Test
    fun printerWifiListsNetworksAndConnectsOnlyWithTheirPassword() {
        // Networks are name|signal|password entries separated by commas; an empty password marks
        // an open network, which is reported with false as the third argument.
        System.setProperty("sunmi.wifi", "Bar d'Angelo|-50|pw1,Open Net|-70|")
        grant()
        android.startSearchPrinters()
        val mac = "66:77:88:99:AA:BB"
        awaitJs("onFoundPrinter('Kitchen\\'s', '$mac')")
        assertTrue(android.searchPrinterWifi("sn", mac))
        awaitJs("onFoundWifi('Bar d\\'Angelo', -50, true, '${b64("Bar d'Angelo")}')", "onFoundWifi('Open Net', -70, false, '${b64("Open Net")}')")
        // connectPrinterWifi returns true once the request is sent, and the outcome arrives later
        // as onFailedWifi or onConnectedWifi, so a wrong password still returns true.
        assertTrue(android.connectPrinterWifi("sn", mac, b64("Bar d'Angelo"), "wrong"))
        awaitJs("onFailedWifi()")
        assertFalse(js().contains("onConnectedWifi()"))
        assertTrue(android.connectPrinterWifi("sn", mac, b64("Bar d'Angelo"), "pw1"))
        awaitJs("onConnectedWifi()")
        // A mac that no search reported gives false at once.
        assertFalse(android.connectPrinterWifi("sn", "00:00:00:00:00:01", b64("Open Net"), ""))
    }
}
