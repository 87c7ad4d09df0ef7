/*
 * Tests EpsonFiscalClient against an HttpServer on the loopback interface that serves the
 * printer's fpmate.cgi path. The handler records each request's data attribute in sentData. It
 * answers with the responseData that replies maps to the request's command number, so each test
 * swaps replies before a call to shape the printer's answers. Client calls report through
 * callbacks, and await turns them into blocking calls that return the Result handed to the
 * callback. parseXmlResponse is also tested directly on handwritten envelopes.
 */
package it.alsanor.qromo.jsfunctions

import com.sun.net.httpserver.HttpServer
import it.alsanor.qromo.jsfunctions.EpsonFiscalClient.FiscalStatus
import it.alsanor.qromo.jsfunctions.EpsonFiscalClient.ZReportStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EpsonFiscalClientTest {

    // responseData per directIO command; one not listed answers success="false" with data
    private var replies = mapOf<String, String>()
    private var sentData = ""
    /**
     * Port 0 on the loopback address picks a free port. The server is started while the test
     * instance is built, before the client that targets it.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/cgi-bin/fpmate.cgi") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Every request is expected to carry data and command attributes; if either is
            // missing, !! throws inside the handler.
            sentData = Regex("data=\"([^\"]*)\"").find(body)!!.groupValues[1]
            val data = replies[Regex("command=\"(\\d+)\"").find(body)!!.groupValues[1]]
            // The success attribute is "true" only when the command has an entry in replies.
            val xml = ("<s:Envelope xmlns:s=\"e\"><s:Body><response success=\"${data != null}\" code=\"\" status=\"0\">" +
                "<addInfo><responseData>${data ?: "01X"}</responseData></addInfo></response></s:Body></s:Envelope>").toByteArray()
            ex.sendResponseHeaders(200, xml.size.toLong())
            ex.responseBody.use { it.write(xml) }
        }
        start()
    }
    private val client = EpsonFiscalClient("127.0.0.1:${server.address.port}")

    @After
    fun stop() = server.stop(0)

    @Suppress("UNCHECKED_CAST")
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val queue = LinkedBlockingQueue<Any>()
        call { queue.put(it as Any) }
        return queue.poll(10, TimeUnit.SECONDS) as T
    }

    private fun closure() = await<Result<Int>> { client.getLastClosureNumber(it) }
    private fun zStatus() = await<Result<ZReportStatus>> { client.getZReportStatus(7, it) }
    private fun status() = await<Result<FiscalStatus>> { client.getFiscalStatus(it) }

    @Test
    fun closureNumberIsReadFromColumns15To23Only() {
        // The expected values match reading the nine characters after the first fifteen. Here they
        // are seven spaces and 42, so 42 is returned and the trailing " 7" is ignored. A
        // 20-character reply is too short and "      4X2" is not a number, so both fail, as does a
        // command with no reply.
        replies = mapOf("2050" to "270001012500012       42 7")
        assertEquals(42, closure().getOrThrow())
        assertEquals("2700", sentData)
        replies = mapOf("2050" to "27000101250001299999")
        assertTrue(closure().isFailure)
        replies = mapOf("2050" to "270001012500012      4X2")
        assertTrue(closure().isFailure)
        replies = mapOf()
        assertTrue(closure().isFailure)
    }

    @Test
    fun zReportStatusTurnsTheDdmmyyyyDateIntoAFolder() {
        // The reply is traced as a status character, the four-digit 0007 matching the 7 sent, and
        // a ddmmyyyy date, so 25122024 becomes the folder 20241225. An all-zero date gives no
        // folder, and a reply one character short fails.
        replies = mapOf("9217" to "0000725122024")
        assertEquals(ZReportStatus("0", "20241225"), zStatus().getOrThrow())
        assertEquals("0007", sentData)
        replies = mapOf("9217" to "2000700000000")
        assertEquals(ZReportStatus("2", null), zStatus().getOrThrow())
        replies = mapOf("9217" to "000072512202")
        assertTrue(zStatus().isFailure)
    }

    @Test
    fun serialIsAssembledWithTheRtTypeWhenThePrinterGivesOne() {
        val closure = "270001012500012        3"
        // The serial is built from command 3217's reply "01123456EY99". Its first two characters
        // are dropped and the rest is reordered as 99, EY, 123456, while command 1138's "01M" adds
        // M after the 99. Without 1138 the M is left out, without 3217 the serial is null, and the
        // closure count 3 is read either way.
        replies = mapOf("2050" to closure, "3217" to "01123456EY99", "1138" to "01M")
        assertEquals(FiscalStatus("99MEY123456", 3), status().getOrThrow())
        replies = mapOf("2050" to closure, "3217" to "01123456EY99")
        assertEquals(FiscalStatus("99EY123456", 3), status().getOrThrow())
        replies = mapOf("2050" to closure)
        assertEquals(FiscalStatus(null, 3), status().getOrThrow())
    }

    @Test
    fun xmlRepliesGiveTagValuesAndSucceedOnlyOnAnUnprefixedTrue() {
        val reply = client.parseXmlResponse(
            "<soapenv:Envelope xmlns:soapenv=\"s\"><soapenv:Body><response success=\"true\" code=\"\" status=\"2\">" +
                "<addInfo><lastCommand>74</lastCommand><responseData>0101</responseData></addInfo></response></soapenv:Body></soapenv:Envelope>"
        )
        assertTrue(reply.success)
        assertEquals("74", reply.values["lastCommand"])
        assertEquals("0101", reply.values["responseData"])
        // Success needs exactly "true" in lowercase on an unprefixed response element; "TRUE" or a
        // prefixed s:response both count as failure.
        assertFalse(client.parseXmlResponse("<response success=\"TRUE\"><a>1</a></response>").success)
        assertFalse(client.parseXmlResponse("<s:response xmlns:s=\"s\" success=\"true\"/>").success)
    }
}
