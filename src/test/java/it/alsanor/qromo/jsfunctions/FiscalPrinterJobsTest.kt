package it.alsanor.qromo.jsfunctions

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.WebappInterface
import org.junit.After
import org.junit.Assert.assertEquals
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
import standin.FiscalPrinterServer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class FiscalPrinterJobsTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("qromosun", Context.MODE_PRIVATE)
    private val printer = FiscalPrinterServer.start(0)
    private val address = "127.0.0.1:${printer.port()}"
    /**
     * This is the yyyyMMdd form, which the Z-report folder and file names in the expected results
     * use.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
    /**
     * One item at 8,50 paid in cash, written with a comma as the decimal separator.
     */
    private val item = "<printRecItem operator=\"1\" description=\"Pizza\" quantity=\"1\" unitPrice=\"8,50\" department=\"1\" />" +
        "<printRecTotal operator=\"1\" description=\"CONTANTI\" payment=\"8,50\" paymentType=\"0\" />"
    private lateinit var android: WebappInterface

    @Before
    fun launch() {
        ConsoleWebView.events.clear()
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        android = shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface
    }

    @After
    fun stop() = printer.stop()

    private fun connected() = prefs.edit().putString("fiscal_ip", address).commit()

    private fun js() = synchronized(ConsoleWebView.events) {
        ConsoleWebView.events.filter { it.startsWith("js ") }.map { it.removePrefix("js ") }
    }

    /**
     * Gives up silently after 400 turns of about 20 ms, so callers must check the condition
     * themselves, as awaitJs does by throwing with the recorded scripts.
     */
    private fun await(what: () -> Boolean) {
        repeat(400) {
            if (what()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun awaitJs(prefix: String): String {
        await { js().any { it.startsWith(prefix) } }
        return js().firstOrNull { it.startsWith(prefix) } ?: throw AssertionError("no $prefix in ${js()}")
    }

    @Test
    fun connectSavesTheAddressAndPrintsATestPage() {
        android.connectFiscalPrinter(address)
        awaitJs("fiscalPrinterResult('success')")
        assertEquals(address, prefs.getString("fiscal_ip", null))
        await { "printerNonFiscal" in printer.commands() }
        // Connecting queries the printer status and then prints a non-fiscal test page.
        assertEquals(listOf("queryPrinterStatus", "printerNonFiscal"), printer.commands())

        // The socket is closed when use returns, leaving a loopback port that nothing listens on,
        // and connecting to it is reported as not_found.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        android.connectFiscalPrinter("127.0.0.1:$closedPort")
        awaitJs("fiscalPrinterResult('not_found')")
    }

    @Test
    fun fiscalReceiptFollowsTheEreceiptCommands() {
        connected()
        android.printFiscalReceipt("[\"o1\"]", item, null)
        // The order ids come back JSON-escaped inside a single-quoted argument, and the success
        // reply carries the printer's XML with the receipt amount.
        val reply = awaitJs("fiscalReceiptResult('[\\\"o1\\\"]', true, null, '")
        assertTrue(reply, reply.contains("<fiscalReceiptAmount>8,50</fiscalReceiptAmount>"))

        // With ereceiptMode 1 and an email, a different 1133 directIO and a 1132 directIO carrying
        // the address go out before the receipt, as the command list below shows.
        prefs.edit().putInt("ereceiptMode", 1).commit()
        android.printFiscalReceipt("[\"o2\"]", item, "a@b.it")
        awaitJs("fiscalReceiptResult('[\\\"o2\\\"]', true, null, '")

        // With rtNotNative set, no directIO precedes the receipt. A line the printer rejects
        // yields a failure that quotes the sent XML and the printer's success="false".
        prefs.edit().putBoolean("rtNotNative", true).commit()
        android.printFiscalReceipt("[\"o3\"]", "<unknownLine />", "a@b.it")
        val failed = awaitJs("fiscalReceiptResult('[\\\"o3\\\"]', false, '")
        assertTrue(failed, failed.contains("<unknownLine />") && failed.contains("success=\\\"false\\\""))
        assertEquals(
            listOf("directIO 1133 010002", "printerFiscalReceipt", "directIO 1133 010102", "directIO 1132 0101a@b.it",
                "printerFiscalReceipt", "printerFiscalReceipt"),
            printer.commands()
        )
    }

    @Test
    fun refundAndDailyReportAnswerThePage() {
        connected()
        val refund = "<printRecMessage operator=\"1\" messageType=\"4\" message=\"RESO 0001 0001\" /><beginFiscalReceipt operator=\"1\" />" +
            "<printRecRefund operator=\"1\" description=\"Pizza\" quantity=\"1\" unitPrice=\"8,50\" department=\"1\" />"
        // A refund with its RESO message and beginFiscalReceipt succeeds and echoes the mode. A
        // bare refund line fails, and a mode containing a quote comes back escaped as it\'s.
        android.refundReceiptV2(refund, "full")
        awaitJs("fiscalRefundCommand(true, 'full')")
        android.refundReceiptV2("<printRecRefund operator=\"1\" unitPrice=\"1,00\" />", "it's")
        awaitJs("fiscalRefundCommand(false, 'it\\'s')")
        android.dailyReport()
        awaitJs("printReportResult(true)")
    }

    @Test
    fun closureIngestsTheZFilesOfTheFolderTheEnvNames() {
        connected()
        android.fiscalClosure()
        awaitJs("printReportResult(true)")
        // The first closure ingests closure 1 from today's folder on the printer: a CORRISP XML
        // file and a ZREPORT text file. Both are named with the serial, a timestamp and the
        // zero-padded closure number.
        val ingest = awaitJs("zReportResultIngest('success','1', '99MEY123456', 'http://$address/www/dati-rt/$today', ")
        assertTrue(ingest, Regex("'99MEY123456-${today}T\\d{6}-0001-CORRISP\\.xml', '99MEY123456-${today}T\\d{6}-0001-ZREPORT\\.txt', " +
            "'<\\?xml.*<Chiusura>1</Chiusura>.*', 'CHIUSURA GIORNALIERA \\(Z\\) N\\. 0001\\\\n").containsMatchIn(ingest))

        prefs.edit().putString("env", "test.example").commit()
        android.fiscalClosure()
        awaitJs("zReportResultIngest('success','2', '99MEY123456', 'http://$address/www/dati-rt/demo', '99MEY123456-")
    }

    @Test
    fun epsonStatusAndZReportsByNumber() {
        android.getEpsonStatus()
        // This is checked before connected(), so no address is saved yet.
        awaitJs("epsonStatusResult('fiscal-ip-missing', null, null)")
        connected()
        android.fiscalClosure()
        awaitJs("zReportResultIngest('success','1'")
        // The list is cleared so the checks below cannot match scripts left from the closure.
        ConsoleWebView.events.clear()

        android.getEpsonStatus()
        // After one closure, the status reports the serial and a closure count of 1.
        awaitJs("epsonStatusResult('success', '99MEY123456', 1)")
        android.fetchZReportByNumber(1)
        awaitJs("zReportResultIngest('success','1', '99MEY123456', 'http://$address/www/dati-rt/$today', '99MEY123456-")
        // Only closure 1 exists, so asking for 5 fails with every other field null.
        android.fetchZReportByNumber(5)
        awaitJs("zReportResultIngest('zrep-xml-fetch-failure', '5', null, null, null, null, null, null)")
        prefs.edit().putString("env", "test.example").commit()
        android.fetchZReportByNumber(1)
        awaitJs("zReportResultIngest('success','1', '99MEY123456', 'http://$address/www/dati-rt/demo', ")
        // A folder URL on an address other than the saved printer is refused as wrong-printer.
        android.zReportFileMatch("http://127.0.0.1:1/www/dati-rt/demo", "1", "99MEY123456")
        awaitJs("zReportResultIngest('wrong-printer', null, null, null, null, null, null, null)")
    }
}
