/*
 * Connects a web page shown in a WebView to a networked fiscal printer. Each public method reads
 * the printer address saved under fiscal_ip, posts a SOAP-style XML envelope to the printer's
 * fpmate.cgi endpoint with Fuel, and reports the outcome by evaluating a named global JavaScript
 * function. connectFiscalPrinter is the only method that writes fiscal_ip, so most other methods
 * return silently until it has succeeded once, while the status and Z report lookups report a
 * failure instead. A command counts as successful only when the reply text contains response
 * success="true". Z report retrieval chains requests: a closure or status query, then a directory
 * listing under the printer's dati-rt folders, then the matching XML and TXT files. JavaScript
 * runs only when the WebView is still alive and the context is an Activity, and always through
 * runOnUiThread.
 */
package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import android.webkit.WebView
import com.github.kittinunf.fuel.Fuel
import java.lang.ref.WeakReference


/**
 * mContext serves SharedPreferences access and, when it is an Activity, UI-thread dispatch.
 * webView is held weakly and defaults to an empty reference; in that case every JavaScript
 * callback is skipped, but the printer requests themselves are still sent.
 */
class FiscalPrinterFunctions(private val mContext: Context, private val webView: WeakReference<WebView> = WeakReference(null)) {
    /**
     * Probes the printer at address with a status query. Only if the reply carries the success
     * marker does it store address as fiscal_ip and print a test slip. The page receives
     * fiscalPrinterResult with 'success', with 'wrong_status' when the printer answered without
     * the marker, or with 'not_found' when the HTTP call itself failed, including the 5000 ms
     * client timeout.
     */
    fun connectFiscalPrinter(address: String) {
        Log.d("FISCAL_PRINTER", "connectFiscalPrinter: $address")
        // The timeout query parameter goes to the printer endpoint and is separate from the 5000
        // ms Fuel timeout set below. address is used verbatim as the URL authority, so a host:port
        // form also works.
        val url = "http://$address/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        val bodyFiscal =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand><Printer Num=\"1\" /><queryPrinterStatus /></printerCommand></s:Body></s:Envelope>"

        // Success needs the literal substring response success="true" somewhere in the reply. Any
        // other body that arrives through the success branch counts as 'wrong_status'.
        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = {
                        val isSuccess = it.contains("<response success=\"true\"")
                        if (webView.get() != null && mContext is Activity) {
                            // fiscal_ip is saved inside this WebView and Activity guard. A
                            // successful probe made without a live page, or from a non-Activity
                            // context, therefore leaves the stored address unchanged.
                            mContext.runOnUiThread {
                                if (isSuccess) {
                                    val prefs =
                                        mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
                                    val editor = prefs.edit()
                                    editor.putString("fiscal_ip", address)
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk later, so printTestDocument, called next, already
                                    // reads the new address.
                                    editor.apply()
                                    // The test print runs asynchronously and is not awaited. The
                                    // page is told 'success' even if the test slip later fails,
                                    // because that failure is only logged.
                                    printTestDocument()
                                    webView.get()?.evaluateJavascript(
                                        "fiscalPrinterResult('success')"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                } else {
                                    webView.get()?.evaluateJavascript(
                                        "fiscalPrinterResult('wrong_status')"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                            }
                        }
                    },
                    failure = {
                        Log.d("FISCAL_PRINTER", "connectFiscalPrinter: not found", it)
                        if (webView.get() != null && mContext is Activity) {
                            // Any transport failure, such as an unreachable host or a timeout,
                            // maps to 'not_found'. No result callback is passed to
                            // evaluateJavascript here.
                            mContext.runOnUiThread {
                                webView.get()?.evaluateJavascript(
                                    "fiscalPrinterResult('not_found')", null
                                )
                            }
                        }
                    }
                )
            }
    }

    /**
     * Prints a non-fiscal slip with one fixed line of text on the printer saved as fiscal_ip.
     * There is no JavaScript callback: a success is ignored and a failure is only logged.
     */
    fun printTestDocument () {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        // getString falls back to "" when fiscal_ip was never saved. This method therefore sends
        // nothing until connectFiscalPrinter has stored an address.
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        val body =
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerNonFiscal><beginNonFiscal  operator=\"1\" /><printNormal  operator=\"1\" font=\"1\" data=\"Test connessione QROMO\" /><endNonFiscal  operator=\"1\" /></printerNonFiscal></s:Body></s:Envelope>"
        Fuel.post(url)
            .body(body)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = {
                    },
                    failure = {
                        Log.e("FISCAL_PRINTER", "printTestDocument: failed", it)
                    }
                )
            }
    }

    /**
     * Asks the printer to print a stored document selected by date and number. The four strings
     * are placed into XML attributes unchanged, so the caller must supply them in the form the
     * printer expects. The reply is only logged and the page gets no callback.
     */
    fun reprintReceipt(day: String, month: String, year: String, number: String) {
        Log.i(
            "FISCAL_PRINTER",
            "reprintReceipt: $day $month $year $number"
        )
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        // fromNumber and toNumber both take number, so the range covers exactly one document; for
        // example, number "42" yields fromNumber="42" toNumber="42".
        val bodyFiscal =
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand><printContentByNumbers operator=\"1\" dataType=\"1\" day=\"$day\" month=\"$month\" year=\"$year\" fromNumber=\"$number\" toNumber=\"$number\" /></printerCommand></s:Body></s:Envelope>"

        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = {
                        Log.i("FISCAL_PRINTER", "reprintReceipt: $it")
                    },
                    failure = {
                        Log.e("FISCAL_PRINTER", "reprintReceipt: failed", it)
                    }
                )
            }
    }

    /**
     * Sends caller-built fiscal receipt commands for a refund and only logs the printer's reply.
     * refundReceiptV2 sends the same body and also reports the outcome to the page.
     */
    fun refundReceipt(refundData: String) {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        // Only the closing endFiscalReceipt and the envelope are added here. refundData must hold
        // every command before that point, including whatever opens the receipt, as raw XML.
        val bodyFiscal =
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReceipt>" +
                    "$refundData" +
                    "<endFiscalReceipt operator=\"1\" /></printerFiscalReceipt></s:Body></s:Envelope>"
        Log.i("SENDING REFUND", bodyFiscal)

        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = {
                        Log.i("FISCAL_PRINTER", "reprintReceipt: $it")
                    },
                    failure = {
                        Log.e("FISCAL_PRINTER", "refundReceipt: failed", it)
                    }
                )
            }
    }

    /**
     * Sends the same request as refundReceipt. Afterwards the page's fiscalRefundCommand receives
     * a boolean together with refundType echoed back, which identifies the refund the answer
     * belongs to.
     */
    fun refundReceiptV2(refundData: String, refundType: String) {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        val bodyFiscal =
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReceipt>" +
                    "$refundData" +
                    "<endFiscalReceipt operator=\"1\" /></printerFiscalReceipt></s:Body></s:Envelope>"
        Log.i("SENDING REFUND", bodyFiscal)

        // A reply without the success marker and a failed HTTP call both end as false in
        // fiscalRefundCommand; only the log lines tell them apart.
        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = { receiptData ->
                        val isSuccess = receiptData.contains("<response success=\"true\"")
                        Log.i("FISCAL_PRINTER", "reprintReceipt: $receiptData")
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                Log.d("WebappInterface", "Printed fiscal receipt -> $receiptData")
                                // isSuccess is interpolated as a bare JavaScript boolean.
                                // refundType goes through jsEscape because it sits inside a
                                // single-quoted literal, so a value such as o'clock is sent as
                                // o\'clock.
                                webView.get()?.evaluateJavascript(
                                    "fiscalRefundCommand($isSuccess, '${jsEscape(refundType)}')"
                                ) {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    },
                    failure = { error ->
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                Log.d("WebappInterface", "Failed to print refund receipt $error")
                                // Every transport failure reports false, with the same refundType
                                // echo as the success path.
                                webView.get()?.evaluateJavascript(
                                    "fiscalRefundCommand(false, '${jsEscape(refundType)}')"
                                ) {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                )
            }
    }

    /**
     * Sends the directIO setup that precedes a receipt, then reports through callback whether the
     * reply carried the success marker; a failed HTTP call also yields false. printFiscalReceipt
     * sends the receipt from inside this callback, so the setup always completes first.
     */
    private fun sendSmartReceiptCommands(ereceipt: Boolean, email: String?, callback: (Boolean) -> Unit) {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        // Returning here skips callback entirely. printFiscalReceipt has already returned on the
        // same empty-address check, so this branch is not reached from that caller.
        if (ip == "") return

        val ereceiptMode = prefs.getInt("ereceiptMode", 0)
        // ereceiptMode 1 selects "01"; every other value, including the default 0 and the value 2,
        // selects "02". The code is used only in the first branch below.
        val receiptTypeCode = if (ereceiptMode == 1) "01" else "02"

        // With an e-receipt and a non-empty email, two commands are sent. The first has data "01"
        // + code + "02", which is "010102" for mode 1. The second has "0101" followed by the email
        // right-padded with spaces to 256 characters, so a 5-character address becomes 260
        // characters of data. padEnd never truncates, so a longer address is sent at full length.
        // Otherwise a single command with fixed data is sent.
        val ereceiptCommands = if (ereceipt && email != null && email.isNotEmpty()) {
            "<directIO command=\"1133\" data=\"01${receiptTypeCode}02\" />" +
            "<directIO command=\"1132\" data=\"0101${email.padEnd(256, ' ')}\" />"
        } else {
            "<directIO command=\"1133\" data=\"010002\" />"
        }

        // Both commands travel in one printerCommands envelope within a single HTTP request, so
        // there is one reply for the whole batch.
        val soapRequest = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommands>$ereceiptCommands</printerCommands></s:Body></s:Envelope>"

        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        // callback is invoked exactly once per request, from whichever branch Fuel takes. A reply
        // counts as true only when it contains the success marker.
        Fuel.post(url)
            .body(soapRequest)
            .timeout(5000)
            .responseString { result ->
                result.fold(
                    success = { response ->
                        Log.i("FISCAL_PRINTER", "sendSmartReceiptCommands: $response")
                        callback(response.contains("<response success=\"true\""))
                    },
                    failure = {
                        callback(false)
                    }
                )
            }
    }

    /**
     * Sends the sale document itself and reports to the page's fiscalReceiptResult. The call
     * carries the caller's orderIds echoed back, a success flag, the sent body on a negative
     * reply, and the printer's raw reply.
     */
    private fun sendReceiptCommand(
        orderIds: String,
        printData: String,
    ) {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return

        // printData that already contains a beginFiscalDocument command is wrapped unchanged as a
        // printerFiscalDocument. Anything else is treated as receipt lines and framed with
        // beginFiscalReceipt, a fixed trailing message line and endFiscalReceipt. Callers using
        // that second form must not include those framing commands themselves.
        val bodyFiscal = when {
            printData.contains("<beginFiscalDocument") -> {
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalDocument>$printData</printerFiscalDocument></s:Body></s:Envelope>"
            }

            else -> {
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReceipt><beginFiscalReceipt operator=\"1\" />" +
                        printData +
                        "<printRecMessage  operator=\"1\" messageType=\"3\" index=\"3\" font=\"1\" message=\"Powered by Qromo\" /><endFiscalReceipt operator=\"1\" /></printerFiscalReceipt></s:Body></s:Envelope>"
            }
        }
        Log.i("FISCAL_PRINTER", "printFiscalReceipt: $bodyFiscal")

        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        // This request allows 8000 ms, compared with 5000 ms for the status, test-print and refund
        // calls.
        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(8000)
            .responseString { result ->
                result.fold(
                    success = { receiptData ->
                        val isSuccess = receiptData.contains("<response success=\"true\"")
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                Log.d("WebappInterface", "Printed fiscal receipt -> $receiptData")
                                // The reply is flattened for a single-quoted JavaScript literal.
                                // Newlines are dropped, single quotes become double quotes, and
                                // jsEscape then escapes those double quotes. A reply fragment
                                // a='1' followed by a newline and b becomes a=\"1\"b.
                                val receiptDataSanitized = jsEscape(receiptData.replace("\n", "")
                                    .replace("'", "\""))
                                // On success the page gets null in place of the sent body. On a
                                // negative reply it gets the whole envelope, sanitized the same
                                // way, together with the printer's reply.
                                if (isSuccess) {
                                    webView.get()?.evaluateJavascript(
                                        "fiscalReceiptResult('${jsEscape(orderIds)}', true, null, '$receiptDataSanitized')"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                } else {
                                    val printDataSanitized =
                                        jsEscape(bodyFiscal.replace("\n", "").replace("'", "\""))
                                    webView.get()?.evaluateJavascript(
                                        "fiscalReceiptResult('${jsEscape(orderIds)}', false, '$printDataSanitized', '$receiptDataSanitized')"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                            }
                        }
                    },
                    failure = { error ->
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                Log.d("WebappInterface", "Failed to print fiscal receipt $error")
                                // A transport failure sends null for both body and reply, which
                                // distinguishes it from a printer that answered without the
                                // success marker.
                                webView.get()?.evaluateJavascript(
                                    "fiscalReceiptResult('${jsEscape(orderIds)}', false, null, null)"
                                ) {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                )
            }
    }

    /**
     * Entry point for printing a sale. It reads fiscal_ip, ereceiptMode and rtNotNative, then
     * either sends the receipt directly or first sends the e-receipt setup commands and then the
     * receipt. The page's answer always comes through fiscalReceiptResult from sendReceiptCommand;
     * the outcome of the setup step is only logged.
     */
    fun printFiscalReceipt(
        orderIds: String, productsData: String, email: String?
    ) {
        Log.i("WebView", "printFiscalReceipt: $orderIds")
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return

        val ereceiptMode = prefs.getInt("ereceiptMode", 0)
        // When rtNotNative is true, the setup commands are skipped and productsData is sent as it
        // is.
        val rtNotNative = prefs.getBoolean("rtNotNative", false)

        if (rtNotNative) {
            sendReceiptCommand(orderIds, productsData)
            return
        }

        // An e-receipt is requested only when ereceiptMode is 1 or more and the email is
        // non-empty. Mode 2 with an email gives true; mode 0 or a null email gives false. Even
        // when false, the setup step still runs and sends its fixed single command.
        val needsEreceipt = ereceiptMode >= 1 && !email.isNullOrEmpty()
        sendSmartReceiptCommands(needsEreceipt, email) { success ->
            if (success) {
                Log.i("FISCAL_PRINTER", "Smart receipt commands sent")
            } else {
                Log.e("FISCAL_PRINTER", "Failed to send smart receipt commands")
            }
            // The receipt is sent from inside the callback whatever the setup's result, so it
            // always follows the setup reply and never runs concurrently with it.
            sendReceiptCommand(orderIds, productsData)
        }
    }
    /**
     * Prints a closure report and tells the page through printReportResult. After a successful
     * reply it also locates and fetches that report's XML and TXT files, ending in a
     * zReportResultIngest call. The page receives these two callbacks in that order, from separate
     * requests.
     */
    fun fiscalClosure() {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        val bodyFiscal =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReport><printZReport  operator=\"1\" /></printerFiscalReport></s:Body></s:Envelope>"

            // Printing the Z report allows 8000 ms, the same as printing a receipt.
            Fuel.post(url)
                .body(bodyFiscal)
                .timeout(8000)
            .responseString { result ->
                result.fold(
                    success = {
                        val isSuccess = it.contains("<response success=\"true\"")
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                if(isSuccess) {
                                     webView.get()?.evaluateJavascript(
                                        "printReportResult(true)"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                                else{
                                     webView.get()?.evaluateJavascript(
                                        "printReportResult(false)"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                            }
                        }

                        
                        if (isSuccess) {
                            // This follow-up runs on every successful reply, outside the WebView
                            // guard above. The lookup chain therefore starts even when no page is
                            // attached.
                            val zRepRegex = Regex("<zRepNumber>(\\d+)</zRepNumber>")
                            // Each extraction yields null when the tag is missing or its content
                            // does not parse as an Int. A null zRep reaches zReportFileMatch as
                            // the text "null", which padStart leaves unchanged at four characters
                            // and which the file pattern then searches for literally.
                            val zRep = zRepRegex.find(it)?.groupValues?.getOrNull(1)?.toIntOrNull()
                            
                            val serialNumberRegex = Regex("<serialNumber>([^<]+)</serialNumber>")
                            val serialNumber = serialNumberRegex.find(it)?.groupValues?.getOrNull(1)
                            
                            // The date query allows 10000 ms on the printer side and 12000 ms on
                            // the client, more than the closure request. The date comes from the
                            // printer, so the folder name follows the printer's clock, not the
                            // device's.
                            val getPrinterDateUrl = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=10000"
                            val getPrinterDateBody =
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand><getDate/></printerCommand></s:Body></s:Envelope>"
                            Fuel.post(getPrinterDateUrl)
                                .body(getPrinterDateBody)
                                .timeout(12000)
                                .responseString { getPrinterDateResult ->
                                    getPrinterDateResult.fold(
                                        success = {
                                            val dayRegex = Regex("<day>(\\d+)</day>")
                                            val day = dayRegex.find(it)?.groupValues?.getOrNull(1)
                                            
                                            val monthRegex = Regex("<month>(\\d+)</month>")
                                            val month = monthRegex.find(it)?.groupValues?.getOrNull(1)
                                            
                                            val yearRegex = Regex("<year>(\\d+)</year>")
                                            val year = yearRegex.find(it)?.groupValues?.getOrNull(1)
                                            
                                            val dayPadded = day?.padStart(2, '0')
                                            val monthPadded = month?.padStart(2, '0')

                                            val finalZDir = "${year}${monthPadded}${dayPadded}"

                                            // Build the dynamic URL based on the ENV
                                            var dynamicUrl = "http://$ip/www/dati-rt/"
                                            val env = prefs.getString("env", "qromo.it") ?: "qromo.it"
                                            dynamicUrl = if (env == "qromo.it") {
                                                // The folder name joins year, month and day, with
                                                // month and day left-padded to two digits. Day "5"
                                                // and month "3" therefore add "0305" after the year.
                                                // A missing tag is interpolated as the text null.
                                                dynamicUrl + finalZDir
                                            } else {
                                                // Any env value other than the default, which
                                                // getString also returns when env is unset, points
                                                // the lookup at the demo folder instead of a dated
                                                // one.
                                                dynamicUrl + "demo"
                                            }

                                            zReportFileMatch(dynamicUrl, zRep.toString(), serialNumber)
                                        },
                                        failure = {
                                            Log.d("FiscalClosure", "Failed to fetch the date from printer")
                                            
                                                if (webView.get() != null && mContext is Activity) {
                                                // When the date query fails, the zRep and
                                                // serialNumber already parsed are still passed back.
                                                // Each is sent as a quoted string even when null,
                                                // and the remaining five arguments are null.
                                                mContext.runOnUiThread {
                                                        webView.get()?.evaluateJavascript(
                                                        "zReportResultIngest('printer-date-fetch-failure','${jsEscape(zRep)}', '${jsEscape(serialNumber)}', null, null, null, null, null)"
                                                    ) {
                                                        Log.d("WebappInterface", "JS executed")
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }
                           }
                    },
                    failure = {

                        if (webView.get() != null && mContext is Activity) {
                            // A failed closure request produces only printReportResult(false); no
                            // report file lookup follows.
                            mContext.runOnUiThread {
                        webView.get()?.evaluateJavascript(
                                    "printReportResult(false)"
                                ) {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                )
            }
    }

    /**
     * Finds the report files for zRep in the folder at baseUrl and, on a match, fetches their
     * contents. zRep is padded to four digits first, so "7" searches for 0007. On a match, the
     * serial number parsed from the file name is ignored in favour of the serialNumber argument,
     * and a 300 ms pause precedes the content fetch. A missing XML match reports
     * 'zrep-xml-fetch-failure', and a failed listing reports 'baseurl-failure'.
     */
    fun zReportFileMatch (baseUrl: String, zRep: String?, serialNumber: String?) {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        // The saved address only has to appear somewhere in baseUrl. This is a substring test, so
        // a baseUrl built from the current fiscal_ip, as fiscalClosure builds it, always passes.
        // Otherwise the page gets 'wrong-printer' and nothing else is attempted.
        if(!baseUrl.contains(ip.toString())) {
            Log.e("zReportFileMatch", "the url is of another printer")

            if (webView.get() != null) {
                if (mContext is Activity) {
                    mContext.runOnUiThread {
                        webView.get()?.evaluateJavascript(
                                "zReportResultIngest('wrong-printer', null, null, null, null, null, null, null)"
                            ) {
                                Log.d("WebappInterface", "JS executed: wrong-printer")
                            }
                    }
                }
            }
            
            return
        }

        // Get the files with .txt and zrep in name in it from baseurl and return error if no match
             fetchAndMatchZReport(baseUrl, zRep.toString().padStart(4, '0'), onMatch = { serial, matchedFileName, matchedTxtFileName ->
                Log.d("zReportFileMatch", "Matched xml file: $matchedFileName")
                Log.d("zReportFileMatch", "Matched txt file: $matchedTxtFileName")
                Thread.sleep(300) // Sleep for 300 ms before calling fetchZReportFiles

                // Then fetch the report file contents
                fetchZReportFiles(baseUrl, matchedFileName, matchedTxtFileName, zRep, serialNumber)
             }, onMiss = {
                    Log.d("zReportFileMatch", "no match for zRep=$zRep in $baseUrl")

                    emitZReportFailure("zrep-xml-fetch-failure", zRep, serialNumber, baseUrl)
                },
                onFetchFailure = { error ->
                    Log.e("zReportFileMatch", "Failed to fetch base URL contents $baseUrl", error)

                    emitZReportFailure("baseurl-failure", zRep, serialNumber, baseUrl)
                })
    }

    /**
     * Downloads the matched XML file, then the TXT file, and passes both contents with their
     * identifiers to zReportResultIngest('success', ...). The TXT request starts only after the
     * XML has arrived. An XML failure reports 'zrep-xml-fetch-failure' and a TXT failure reports
     * 'zrep-txt-fetch-failure', each with null contents.
     */
    fun fetchZReportFiles(baseUrl: String, matchedXmlFile: String?, matchedTxtFile: String?, zRep: String?, serialNumber: String?) {
        // Check if baseurl includes fiscal_ip
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        // This repeats the printer check from zReportFileMatch because searchFolderForZ calls this
        // method directly, without passing through that check.
        if(!baseUrl.contains(ip.toString())) {
            Log.e("zReportFileMatch", "the url is of another printer")

            if (webView.get() != null) {
                if (mContext is Activity) {
                    mContext.runOnUiThread {
                        webView.get()?.evaluateJavascript(
                                "zReportResultIngest('wrong-printer', null,  null,  null, null, null, null, null)"
                            ) {
                                Log.d("WebappInterface", "JS executed: wrong-printer")
                            }
                    }
                }
            }
            
            return
        }

        // A null file name is interpolated as the text null, so a missing TXT match leads to a
        // request for baseUrl/null.
        val zReportXmlUrl = "$baseUrl/$matchedXmlFile"
        val zReportTxtUrl = "$baseUrl/$matchedTxtFile"

        // Both file bodies are escaped by hand for a single-quoted literal. Backslashes are
        // escaped first, so the backslashes added later for quotes and line breaks are not doubled
        // again. Double quotes are left unchanged, which a single-quoted literal allows; a body
        // text ab'c becomes ab\'c.
        Fuel.get(zReportXmlUrl)
            .timeout(12000)
            .responseString { getZReportContent ->
                getZReportContent.fold(
                    success = {
                        val escapedXmlContent = it.replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                        Fuel.get(zReportTxtUrl)
                            .timeout(12000)
                            .responseString { getZReportTxtContent ->
                                getZReportTxtContent.fold(
                                    success = {
                                        val escapedTxtContent = it.replace("\\", "\\\\")
                                            .replace("'", "\\'")
                                            .replace("\n", "\\n")
                                            .replace("\r", "\\r")

                                        if (webView.get() != null && mContext is Activity) {
                                            // The success call carries eight arguments in a fixed
                                            // order: status, zRep, serial, baseUrl, XML name, TXT
                                            // name, XML content, TXT content. Every other
                                            // zReportResultIngest call in this class keeps the
                                            // same positions and passes null where a value is
                                            // unknown.
                                            mContext.runOnUiThread {
                                                webView.get()?.evaluateJavascript(
                                                    "zReportResultIngest('success','${jsEscape(zRep)}', '${jsEscape(serialNumber)}', '${jsEscape(baseUrl)}', '${jsEscape(matchedXmlFile)}', '${jsEscape(matchedTxtFile)}', '$escapedXmlContent', '$escapedTxtContent')"
                                                ) {
                                                    Log.d("WebappInterface", "JS executed: success")
                                                }
                                            }
                                        }
                                    },
                                    failure = {
                                        Log.e("FiscalClosure", "Failed to fetch Z report content")
                                        
                                            if (webView.get() != null && mContext is Activity) {
                                            mContext.runOnUiThread {
                                                    webView.get()?.evaluateJavascript(
                                                    "zReportResultIngest('zrep-txt-fetch-failure','${jsEscape(zRep)}', '${jsEscape(serialNumber)}', '${jsEscape(baseUrl)}', '${jsEscape(matchedXmlFile)}', '${jsEscape(matchedTxtFile)}', null, null)"
                                                ) {
                                                    Log.d("WebappInterface", "JS executed: zrep-txt-fetch-failure")
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                    },
                    failure = {
                        Log.e("FiscalClosure", "Failed to fetch Z report content")
                        
                            if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                    webView.get()?.evaluateJavascript(
                                    "zReportResultIngest('zrep-xml-fetch-failure','${jsEscape(zRep)}', '${jsEscape(serialNumber)}', '${jsEscape(baseUrl)}', '${jsEscape(matchedXmlFile)}', '${jsEscape(matchedTxtFile)}', null, null)"
                                ) {
                                    Log.d("WebappInterface", "JS executed: zrep-xml-fetch-failure")
                                }
                            }
                        }
                    }
                )
            }
    }

    // ============================================================
    // Get EPSON status (SN and last zRep)
    // ============================================================
    fun getEpsonStatus() {
        // Reports the printer's serial number and last closure number through epsonStatusResult.
        // The query goes through EpsonFiscalClient rather than an inline SOAP envelope.
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")

        Log.d("FISCAL_PRINTER", "getEpsonStatus: fiscalIp=$ip")

        // Unlike the printing methods, a missing address is reported to the page as
        // 'fiscal-ip-missing' rather than ignored. isNullOrEmpty also covers a null from
        // getString.
        if (ip.isNullOrEmpty()) {
            emitEpsonStatusResult("fiscal-ip-missing", null, null)
            return
        }

        // getFiscalStatus hands back a Result. Every failure is reported to the page as
        // 'epson-unreachable', and the cause appears only in the log.
        EpsonFiscalClient(ip).getFiscalStatus { result ->
            result.fold(
                onSuccess = { status ->
                    emitEpsonStatusResult("success", status.serialNumber, status.lastClosureNumber)
                },
                onFailure = { error ->
                    Log.e("FISCAL_PRINTER", "getEpsonStatus: failed to read Epson directIO status", error)
                    emitEpsonStatusResult("epson-unreachable", null, null)
                }
            )
        }
    }

    // Emit a result to the JS layer via the `epsonStatusResult` global callback.
    // On success: epsonStatusResult('success', '<serialNumber>', <lastClosureNumber>).
    // On failure: epsonStatusResult('<result>', null, null) where <result> is one of
    // `fiscal-ip-missing` or `epson-unreachable`.
    private fun emitEpsonStatusResult(result: String, serialNumber: String?, lastZRep: Int?) {
        // No JavaScript runs when there is no page, or no Activity to reach the UI thread through.
        if (webView.get() == null || mContext !is Activity) return
        // The serial number becomes a quoted, escaped literal and lastZRep a bare number. Each
        // falls back to the JavaScript literal null, so 12 is emitted as 12 and a missing value as
        // null, not as 'null'.
        val serialJs = if (serialNumber != null) "'${jsEscape(serialNumber)}'" else "null"
        val zRepJs = if (lastZRep != null) lastZRep.toString() else "null"
        mContext.runOnUiThread {
            webView.get()?.evaluateJavascript(
                "epsonStatusResult('$result', $serialJs, $zRepJs)"
            ) {
                Log.d("WebappInterface", "JS executed: epsonStatusResult('$result', $serialJs, $zRepJs)")
            }
        }
    }

    // ============================================================
    // Fetch a Z report by number directly, without printing
    // ============================================================

    fun fetchZReportByNumber(zRep: Int) {
        // Looks up the files of an existing Z report by number without printing anything. Like
        // fiscalClosure's lookup chain, it ends in zReportResultIngest.
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")

        Log.d("FISCAL_PRINTER", "fetchZReportByNumber: zRep=$zRep fiscalIp=$ip")

        // With no saved address, the page gets 'baseurl-failure' with the zRep but no base URL.
        if (ip.isNullOrEmpty()) {
            emitZReportFailure("baseurl-failure", zRep.toString(), null, null)
            return
        }

        // env is compared against the same default as in fiscalClosure, so an unset env counts as
        // the non-demo case.
        val env = prefs.getString("env", "qromo.it") ?: "qromo.it"
        val isDemo = env != "qromo.it"
        val stagingUrl = "http://$ip/www/dati-rt/da-inviare"
        val baseAtticUrl = "http://$ip/www/dati-rt/"
        // Report numbers below 1000 are zero-padded to four digits, so 7 becomes 0007. 12345 keeps
        // all five digits, because padStart never shortens.
        val zRepPadded = zRep.toString().padStart(4, '0')

        if (isDemo) {
            // Demo printers keep reports in the `demo/` folder, so just search there.
            searchFolderForZ(baseAtticUrl + "demo", zRepPadded, zRep)
            return
        }

        // Production: ask the printer whether the report is already sent (and in which dated
        // folder) or still pending, which tells us the folder to list.
        EpsonFiscalClient(ip).getZReportStatus(zRep) { result ->
            result.fold(
                onSuccess = { status ->
                    val targetUrl = when {
                        // A result of "0" is usable only together with a dateFolder, which is
                        // appended to the dati-rt base. A "0" without a dateFolder falls to the
                        // else branch like any other unknown value.
                        status.result == "0" && status.dateFolder != null -> baseAtticUrl + status.dateFolder
                        // A result of "2" sends the search to the da-inviare folder, regardless of
                        // dateFolder.
                        status.result == "2" -> stagingUrl
                        else -> null
                    }
                    if (targetUrl == null) {
                        Log.d("FISCAL_PRINTER", "fetchZReportByNumber: zRep=$zRep not available result=${status.result}")
                        // An unusable status reports 'zrep-xml-fetch-failure' with no base URL.
                        // return@fold leaves only the lambda, so no search starts.
                        emitZReportFailure("zrep-xml-fetch-failure", zRep.toString(), null, null)
                        return@fold
                    }
                    searchFolderForZ(targetUrl, zRepPadded, zRep)
                },
                onFailure = { error ->
                    Log.e("FISCAL_PRINTER", "fetchZReportByNumber: failed to read zRep status via directIO", error)
                    emitZReportFailure("baseurl-failure", zRep.toString(), null, baseAtticUrl)
                }
            )
        }
    }

    /**
     * Lists folderUrl and, on a match, fetches both files. Unlike zReportFileMatch, it passes on
     * the serial number parsed from the XML file name and does not pause before the fetch. A miss
     * reports 'zrep-xml-fetch-failure' and a listing failure reports 'baseurl-failure', both with
     * folderUrl as the base URL.
     */
    private fun searchFolderForZ(folderUrl: String, zRepPadded: String, zRep: Int) {
        fetchAndMatchZReport(folderUrl, zRepPadded, onMatch = { serial, xmlFile, txtFile ->
            Log.d("FISCAL_PRINTER", "searchFolderForZ: zRep=$zRep found in $folderUrl xml=$xmlFile txt=$txtFile")
            fetchZReportFiles(folderUrl, xmlFile, txtFile, zRep.toString(), serial)
        }, onMiss = {
            Log.d("FISCAL_PRINTER", "searchFolderForZ: zRep=$zRep not in $folderUrl")
            emitZReportFailure("zrep-xml-fetch-failure", zRep.toString(), null, folderUrl)
        }, onFetchFailure = { error ->
            Log.e("FISCAL_PRINTER", "searchFolderForZ: failed for $folderUrl", error)
            emitZReportFailure("baseurl-failure", zRep.toString(), null, folderUrl)
        })
    }

    // Fetch a directory listing and find the `<id>-<timestamp>-<zRep>-CORRISP.xml` file and its
    // `<id>-<timestamp>-<zRep>-ZREPORT.txt` counterpart with the same prefix.
    private fun fetchAndMatchZReport(
        folderUrl: String,
        zRepPadded: String,
        onMatch: (serialNumber: String, xmlFile: String, txtFile: String?) -> Unit,
        onMiss: () -> Unit,
        onFetchFailure: (Throwable) -> Unit
    ) {
        // The listing is searched as plain text with find, so only the first matching XML name
        // counts. Group 1 holds only letters and digits, so reusing it in the TXT pattern adds no
        // regex metacharacters. For ABC123-<8 digits>T<6 digits>-0007-CORRISP.xml, the TXT search
        // looks for ABC123-, any timestamp, then -0007-ZREPORT.txt.
        Fuel.get(folderUrl).timeout(12000).responseString { result ->
            result.fold(
                success = { dirContent ->
                    val xmlRegex = Regex(
                        "([A-Za-z0-9]+)-\\d{8}T\\d{6}-$zRepPadded-CORRISP\\.xml",
                        RegexOption.IGNORE_CASE
                    )
                    val xmlMatch = xmlRegex.find(dirContent)
                    if (xmlMatch == null) {
                        // A missing XML match counts as a miss even if a matching TXT file exists.
                        // The TXT file is optional and reaches onMatch as null when absent.
                        onMiss()
                        return@fold
                    }
                    val xmlFile = xmlMatch.value
                    val serialNumber = xmlMatch.groupValues[1]
                    // The txt file is named <serialNumber>-<timestamp>-<zRep>-ZREPORT.txt in the same folder.
                    val zReportTxtRegex = Regex(
                        "$serialNumber-\\d{8}T\\d{6}-$zRepPadded-ZREPORT\\.txt",
                        RegexOption.IGNORE_CASE
                    )
                    val txtFile = zReportTxtRegex.find(dirContent)?.value
                    onMatch(serialNumber, xmlFile, txtFile)
                },
                failure = { error -> onFetchFailure(error) }
            )
        }
    }


    /**
     * Sends a zReportResultIngest call whose last four arguments are null. zRep, serialNumber and
     * baseUrl become escaped quoted strings or the literal null. result is inserted without
     * escaping, so callers pass only fixed codes.
     */
    private fun emitZReportFailure(result: String, zRep: String?, serialNumber: String?, baseUrl: String?) {
        if (webView.get() == null || mContext !is Activity) return
        val zRepJs = if (zRep != null) "'${jsEscape(zRep)}'" else "null"
        val serialJs = if (serialNumber != null) "'${jsEscape(serialNumber)}'" else "null"
        val baseUrlJs = if (baseUrl != null) "'${jsEscape(baseUrl)}'" else "null"

        mContext.runOnUiThread {
            webView.get()?.evaluateJavascript(
                "zReportResultIngest('$result', $zRepJs, $serialJs, $baseUrlJs, null, null, null, null)"
            ) {
                Log.d("WebappInterface", "JS executed: $result")
            }
        }
    }

    // Escape a value for use inside a single-quoted JavaScript string literal.
    private fun jsEscape(value: Any?): String = value.toString()
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

    /**
     * Sends the printXReport command and answers through printReportResult, with true only when
     * the reply carries the success marker. Unlike fiscalClosure, no report files are fetched
     * afterwards.
     */
    fun dailyReport() {
        val prefs = mContext.getSharedPreferences("qromosun", MODE_PRIVATE)
        val ip = prefs.getString("fiscal_ip", "")
        if (ip == "") return
        val url = "http://$ip/cgi-bin/fpmate.cgi?devid=local_printer&timeout=1000"
        val bodyFiscal =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerFiscalReport><printXReport  operator=\"1\" /></printerFiscalReport></s:Body></s:Envelope>"

        // Allows 8000 ms, the same as the closure report.
        Fuel.post(url)
            .body(bodyFiscal)
            .timeout(8000)
            .responseString { result ->
                result.fold(
                    success = {
                        val isSuccess = it.contains("<response success=\"true\"")
                        if (webView.get() != null && mContext is Activity) {
                            mContext.runOnUiThread {
                                if (isSuccess) {
                                    webView.get()?.evaluateJavascript(
                                        "printReportResult(true)"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                } else {
                                    webView.get()?.evaluateJavascript(
                                        "printReportResult(false)"
                                    ) {
                                        Log.d("WebappInterface", "JS executed")
                                    }
                                }
                            }
                        }
                    },
                    failure = {
                        if (webView.get() != null && mContext is Activity) {
                            // A transport failure and a negative reply both reach the page as
                            // printReportResult(false).
                            mContext.runOnUiThread {
                                webView.get()?.evaluateJavascript(
                                    "printReportResult(false)"
                                ) {
                                    Log.d("WebappInterface", "JS executed")
                                }
                            }
                        }
                    }
                )
            }
    }
}
