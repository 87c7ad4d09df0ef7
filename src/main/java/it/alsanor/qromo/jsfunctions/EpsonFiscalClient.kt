/*
 * Talks to a fiscal printer at a given IP by wrapping directIO commands in a SOAP envelope and
 * posting them over HTTP. Each public query builds a command string, sends it through directIO and
 * postFiscalXml, and reads fixed character positions from the returned responseData. Calls are
 * asynchronous and chained inside callbacks, so getFiscalStatus issues its requests one after
 * another, never in parallel. Every outcome, including malformed or short replies, goes back as a
 * Kotlin Result rather than a thrown exception.
 */
package it.alsanor.qromo.jsfunctions

import android.util.Xml
import com.github.kittinunf.fuel.Fuel
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * fiscalIp is put straight into the request URL as the host, so it may carry a port as well.
 */
class EpsonFiscalClient(private val fiscalIp: String) {

    /**
     * serialNumber is nullable because a failed serial lookup still yields a status, while a
     * failed closure lookup does not.
     */
    data class FiscalStatus(
        val serialNumber: String?,
        val lastClosureNumber: Int
    )

    /**
     * result is the first response character, and dateFolder is YYYYMMDD or null when the date is
     * missing or not numeric.
     */
    data class ZReportStatus(
        val result: String,
        val dateFolder: String?
    )

    /**
     * values maps element names to their concatenated text, and raw keeps the whole reply for
     * error messages.
     */
    data class XmlResponse(
        val success: Boolean,
        val values: Map<String, String>,
        val raw: String
    )

    fun getFiscalStatus(callback: (Result<FiscalStatus>) -> Unit) {
        /**
         * The closure number is fetched first, and only on success are the serial queries sent, so
         * at most three requests run in sequence.
         */
        getLastClosureNumber { closureResult ->
            val closureNumber = closureResult.getOrElse {
                // A closure failure ends the chain here, and no serial request is made.
                callback(Result.failure(it)); return@getLastClosureNumber
            }

            // The serial error is dropped on purpose by getOrNull, leaving serialNumber null.
            getFullFiscalSerial { serialResult ->
                callback(Result.success(FiscalStatus(serialResult.getOrNull(), closureNumber)))
            }
        }
    }

    fun getLastClosureNumber(callback: (Result<Int>) -> Unit) {
        directIO(command = "2050", data = "2700") { response ->
            response.fold(
                onSuccess = { responseData ->
                    val closureNumber = if (responseData.length >= 24) {
                        // Characters 15 to 23 hold the number, and a reply shorter than 24
                        // characters or with non-numeric text there becomes a failure.
                        responseData.substring(15, 24).trim().toIntOrNull()
                    } else {
                        null
                    }
                    if (closureNumber == null) {
                        callback(Result.failure(IllegalStateException("Invalid 2-050/27 response: $responseData")))
                    } else {
                        callback(Result.success(closureNumber))
                    }
                },
                onFailure = {
                    callback(Result.failure(it))
                }
            )
        }
    }

    fun getZReportStatus(zReportNumber: Int, callback: (Result<ZReportStatus>) -> Unit) {
        // The report number is zero-padded to four digits, so 7 is sent as "0007", while numbers
        // of five or more digits are sent unchanged.
        directIO(command = "9217", data = zReportNumber.toString().padStart(4, '0')) { response ->
            response.fold(
                onSuccess = { responseData ->
                    if (responseData.length < 13) {
                        callback(Result.failure(IllegalStateException("Invalid 9-217 response: $responseData")))
                        return@directIO
                    }

                    val result = responseData.substring(0, 1)
                    val rawDate = responseData.substring(5, 13)
                    // DDMMYYYY -> YYYYMMDD; an all-zero date means no folder
                    val dateFolder = if (rawDate.all { it.isDigit() } && rawDate != "00000000") {
                        // Day, month and year sit at indexes 0-1, 2-3 and 4-7, and are reordered
                        // to year, month, day.
                        rawDate.substring(4, 8) + rawDate.substring(2, 4) + rawDate.substring(0, 2)
                    } else {
                        null
                    }

                    callback(Result.success(ZReportStatus(result = result, dateFolder = dateFolder)))
                },
                onFailure = {
                    callback(Result.failure(it))
                }
            )
        }
    }

    private fun getFullFiscalSerial(callback: (Result<String>) -> Unit) {
        directIO(command = "3217", data = "01") { response ->
            response.fold(
                onSuccess = { responseData ->
                    if (responseData.length < 12) {
                        callback(Result.failure(IllegalStateException("Invalid 3-217 response: $responseData")))
                        return@directIO
                    }

                    val rawSerial = responseData.substring(2, 8)
                    val rawHigh = responseData.substring(8, 10)
                    val rawLow = responseData.substring(10, 12)

                    getRtType { rtResult ->
                        val rtType = rtResult.getOrNull()
                        // If the type lookup fails or returns blank, the serial is low, high,
                        // serial (10 characters), and otherwise the one type character goes after
                        // low (11 characters).
                        val fullSerial = if (rtType.isNullOrBlank()) {
                            rawLow + rawHigh + rawSerial
                        } else {
                            rawLow + rtType + rawHigh + rawSerial
                        }
                        callback(Result.success(fullSerial))
                    }
                },
                onFailure = {
                    callback(Result.failure(it))
                }
            )
        }
    }

    private fun getRtType(callback: (Result<String>) -> Unit) {
        directIO(command = "1138", data = "01") { response ->
            response.fold(
                onSuccess = { responseData ->
                    if (responseData.length < 3) {
                        callback(Result.failure(IllegalStateException("Invalid 1-138 response: $responseData")))
                    } else {
                        // Only the third character of the reply is kept as the type.
                        callback(Result.success(responseData.substring(2, 3)))
                    }
                },
                onFailure = {
                    callback(Result.failure(it))
                }
            )
        }
    }

    fun directIO(
        command: String,
        data: String,
        timeoutMs: Int = 12000,
        callback: (Result<String>) -> Unit
    ) {
        // The timeout is an Int and needs no escaping, whereas command and data are escaped so
        // quotes cannot break the attribute.
        val payload = "<printerCommand><directIO command=\"${escapeXmlAttribute(command)}\" data=\"${escapeXmlAttribute(data)}\" timeout=\"$timeoutMs\" /></printerCommand>"

        postFiscalXml(payload, timeoutMs) { response ->
            response.fold(
                onSuccess = { xmlResponse ->
                    val responseData = xmlResponse.values["responseData"]?.trim()
                    if (xmlResponse.success && responseData != null) {
                        // The value is trimmed, so the fixed offsets used by callers count from
                        // the first non-blank character.
                        callback(Result.success(responseData))
                    } else {
                        // A reply whose success attribute is not "true" or that lacks responseData
                        // fails with the raw XML attached.
                        callback(Result.failure(IllegalStateException("DirectIO $command failed: ${xmlResponse.raw}")))
                    }
                },
                onFailure = {
                    callback(Result.failure(it))
                }
            )
        }
    }

    private fun postFiscalXml(payload: String, timeoutMs: Int, callback: (Result<XmlResponse>) -> Unit) {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            payload + "</s:Body></s:Envelope>"

        // The same timeout goes to the device in the query string and to the HTTP client, so both
        // sides give up at the same time.
        Fuel.post("http://$fiscalIp/cgi-bin/fpmate.cgi?devid=local_printer&timeout=$timeoutMs")
            .body(envelope)
            .timeout(timeoutMs)
            .responseString { result ->
                when (result) {
                    is com.github.kittinunf.result.Result.Failure -> {
                        callback(Result.failure(result.getException()))
                    }

                    is com.github.kittinunf.result.Result.Success -> {
                        val rawResponse = result.get()
                        callback(Result.success(parseXmlResponse(rawResponse)))
                    }
                }
            }
    }

    internal fun parseXmlResponse(raw: String): XmlResponse {
        val parser = Xml.newPullParser()
        // With namespaces off, names keep their prefixes, so only an unprefixed response element
        // sets the success flag.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(raw))

        val values = mutableMapOf<String, StringBuilder>()
        var success = false
        var currentTag: String? = null
        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    if (name == "response") {
                        // Any success value other than the exact string "true" counts as failure.
                        success = parser.getAttributeValue(null, "success") == "true"
                    } else {
                        currentTag = name
                    }
                }

                XmlPullParser.TEXT -> {
                    // Text joins the most recently opened tag, so a tag that appears more than
                    // once has all its text concatenated under one key.
                    currentTag?.let { tag ->
                        values.getOrPut(tag) { StringBuilder() }.append(parser.text)
                    }
                }

                XmlPullParser.END_TAG -> {
                    // Only closing the current tag clears it, so text after a nested child closes
                    // is dropped rather than given to the parent.
                    if (parser.name == currentTag) {
                        currentTag = null
                    }
                }
            }
            eventType = parser.next()
        }

        return XmlResponse(success, values.mapValues { it.value.toString() }, raw)
    }

    private fun escapeXmlAttribute(value: String): String {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again.
        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }
}
