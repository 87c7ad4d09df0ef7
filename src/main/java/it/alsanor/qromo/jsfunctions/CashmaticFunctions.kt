/*
 * Bridges a JavaScript page in a WebView to a cash device driven through CashmaticHelper. Each
 * public method sends an asynchronous request and reports the outcome by evaluating a named
 * JavaScript function in the page. Connection settings and an auth token are kept in private
 * SharedPreferences: connectCashmatic writes them after a successful check, ensureCashmatic and
 * getCashmaticStatus rebuild the helper from them on demand, and disconnect erases them.
 * Operations that move cash start a polling loop on the main thread, which reports progress every
 * 300 ms until the device is idle and then reports the last transaction, or gives up after three
 * minutes.
 */
package it.alsanor.qromo.jsfunctions

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import it.alsanor.qromo.utils.CashmaticHelper
import it.alsanor.qromo.utils.FloatLevel
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context serves two roles: it reads preferences, and, when it is an Activity, it moves
 * callbacks onto the UI thread. The WebView is held weakly and defaults to an empty reference, so
 * with no page or a collected page every callback is dropped.
 */
class CashmaticFunctions(
    private val mContext: Context,
    private val webView: WeakReference<WebView> = WeakReference(null)
) {
    /**
     * Null until connectCashmatic, ensureCashmatic or getCashmaticStatus builds it, and set back
     * to null by disconnect.
     */
    private var cashmatic: CashmaticHelper? = null
    /**
     * Guards the polling loop: startPolling won't open a second loop while this is true, and each
     * poll step checks it both before sending and on the reply.
     */
    private var isPolling = false
    /**
     * Wall-clock start of the current loop, compared with POLL_TIMEOUT_MS on every step.
     */
    private var pollingStartTime: Long = 0
    /**
     * Shared by polling and waitForIdle, so the removeCallbacksAndMessages(null) call in
     * stopPolling cancels pending retries of both kinds.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // With 300 ms between polls, the 180_000 ms timeout allows at most about 600 polls, fewer
        // when request latency adds to each gap.
        private const val POLL_INTERVAL_MS = 300L
        private const val POLL_TIMEOUT_MS = 180_000L // 3 minuti
        // The connect, restore and disconnect paths all use the same keys, so what one writes the
        // others read or erase.
        private const val PREFS_NAME = "qromosun"
        private const val PREF_CASHMATIC_IP = "cashmatic_ip"
        private const val PREF_CASHMATIC_PORT = "cashmatic_port"
        private const val PREF_CASHMATIC_USERNAME = "cashmatic_username"
        private const val PREF_CASHMATIC_PASSWORD = "cashmatic_password"
        private const val PREF_CASHMATIC_TOKEN = "cashmatic_token"
        private const val PREF_CASHMATIC_TOKEN_EXPIRES = "cashmatic_token_expires"
    }

    // ── Test connessione ────────────────────────────────────────

    fun connectCashmatic(address: String, port: Int = 50301, username: String = "cashmatic", password: String = "admin") {
        // Replaces any earlier helper unconditionally, so a running poll loop queries the new
        // device from its next step on.
        cashmatic = CashmaticHelper(address, port, username, password)

        // Recupera e imposta token salvato
        val prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedToken = prefs.getString(PREF_CASHMATIC_TOKEN, null)
        val savedExpires = prefs.getLong(PREF_CASHMATIC_TOKEN_EXPIRES, 0L)
        // A stored token is reused only while its epoch-millisecond expiry is still ahead. For
        // example, an expiry of 1_000 against a current time of 2_000 is ignored, and the helper
        // must log in again.
        if (savedToken != null && savedExpires > System.currentTimeMillis()) {
            cashmatic?.setToken(savedToken, savedExpires)
        }

        // Settings and token are saved only after this succeeds. On failure, the early return
        // leaves earlier saved values untouched.
        cashmatic?.ensureAuthenticated { authOk, authError ->
            if (!authOk) {
                val err = authError ?: "Authentication failed"
                invokeCallback("cashmaticResult('auth_failed', '${escapeJs(err)}')")
                return@ensureAuthenticated
            }

            // Salva token aggiornato
            val helper = cashmatic
            // Reads the field again instead of capturing the helper. If disconnect ran in the
            // meantime, the field is null and nothing is saved.
            if (helper != null) {
                val authToken = helper.getToken()
                // The pair holds the token first and its expiry second. Saving them lets later
                // restores skip a fresh login while the token is valid.
                if (authToken != null && authToken.first != null) {
                    prefs.edit()
                        .putString(PREF_CASHMATIC_TOKEN, authToken.first)
                        .putLong(PREF_CASHMATIC_TOKEN_EXPIRES, authToken.second)
                        .apply()
                }
            }

            // Address, port and credentials are saved only once the device reports ready. A failed
            // test therefore keeps the previously saved device.
            cashmatic?.isDeviceReady { ready, error ->
                if (ready) {
                    prefs.edit()
                        .putString(PREF_CASHMATIC_IP, address)
                        .putInt(PREF_CASHMATIC_PORT, port)
                        .putString(PREF_CASHMATIC_USERNAME, username)
                        .putString(PREF_CASHMATIC_PASSWORD, password)
                        .apply()
                    // Success passes a single argument. Failures pass a status keyword plus the
                    // escaped message.
                    invokeCallback("cashmaticResult('success')")
                } else {
                    val err = error ?: "Device not ready"
                    invokeCallback("cashmaticResult('not_ready', '${escapeJs(err)}')")
                }
            }
        }
    }

    // ── Pagamento ───────────────────────────────────────────────

    fun startPayment(amountCents: Int, reference: String? = null) {
        // Carica configurazione cashmatic se l'helper non è ancora configurato
        ensureCashmatic { cm ->
            cm.startPayment(amountCents, reference, "Qromo payment", callback = { result ->
                if (result.isSuccess && result.code == 0) {
                    // The page learns that the payment started before the first poll. Progress
                    // then arrives through cashmaticPaymentStatus and ends with
                    // cashmaticPaymentCompleted.
                    invokeCallback("cashmaticPaymentStarted(true)")
                    startPolling()
                } else {
                    // Se code=4, recupera l'operazione corrente
                    if (result.code == 4) {
                        // For result code 4, a second request fetches the active transaction so
                        // the page receives its operation name. Missing data yields "unknown".
                        cm.getActiveTransaction { txResult ->
                            val op = txResult.data?.optString("operation") ?: "unknown"
                            invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Other operation active")}', '${escapeJs(op)}')")
                        }
                    } else {
                        // Other failures pass null as the third argument, which lets the page tell
                        // them apart from the code-4 case.
                        invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Failed to start payment")}', null)")
                    }
                }
            })
        }
    }

    fun cancelPayment() {
        // Polling stops before the cancel is sent, so no cashmaticPaymentCompleted follows a
        // cancel made here.
        stopPolling()
        ensureCashmatic { cm ->
            cm.cancelPayment { result ->
                if (result.isSuccess && result.code == 0) {
                    invokeCallback("cashmaticPaymentCancelled(true)")
                } else {
                    invokeCallback("cashmaticPaymentCancelled(false, '${escapeJs(result.message ?: "Failed to cancel")}')")
                }
            }
        }
    }

    fun commitPayment() {
        // Leaves polling alone, so a running loop keeps reporting until the device goes idle.
        ensureCashmatic { cm ->
            cm.commitPayment { result ->
                if (result.isSuccess && result.code == 0) {
                    invokeCallback("cashmaticPaymentCommitted(true)")
                } else {
                    invokeCallback("cashmaticPaymentCommitted(false, '${escapeJs(result.message ?: "Failed to commit")}')")
                }
            }
        }
    }

    // ── Refill ──────────────────────────────────────────────────

    fun startRefill(reference: String? = null) {
        // On success, nothing like cashmaticPaymentStarted(true) is sent; the page hears only
        // polling callbacks. Failures reuse the payment-start callback names, including the code-4
        // lookup.
        ensureCashmatic { cm ->
            cm.startRefill(reference, callback = { result ->
                if (result.isSuccess && result.code == 0) {
                    startPolling()
                } else {
                    if (result.code == 4) {
                        cm.getActiveTransaction { txResult ->
                            val op = txResult.data?.optString("operation") ?: "unknown"
                            invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Other operation active")}', '${escapeJs(op)}')")
                        }
                    } else {
                        invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Failed to start refill")}', null)")
                    }
                }
            })
        }
    }

    fun stopRefill() {
        stopPolling()
        // On success, the reply is held back until waitForIdle sees the device idle or 30 s pass.
        // It then reuses cashmaticPaymentCancelled.
        ensureCashmatic { cm ->
            cm.stopRefill { result ->
                if (result.isSuccess && result.code == 0) {
                    // Aspetta che torni a idle prima di rispondere
                    waitForIdle { invokeCallback("cashmaticPaymentCancelled(true)") }
                } else {
                    invokeCallback("cashmaticPaymentCancelled(false, '${escapeJs(result.message ?: "Failed to stop refill")}')")
                }
            }
        }
    }

    fun startDeposit(reference: String? = null) {
        // Follows the same start, poll and failure pattern as startRefill.
        ensureCashmatic { cm ->
            cm.startDeposit(reference, callback = { result ->
                if (result.isSuccess && result.code == 0) {
                    startPolling()
                } else {
                    if (result.code == 4) {
                        cm.getActiveTransaction { txResult ->
                            val op = txResult.data?.optString("operation") ?: "unknown"
                            invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Other operation active")}', '${escapeJs(op)}')")
                        }
                    } else {
                        invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Failed to start deposit")}', null)")
                    }
                }
            })
        }
    }

    fun stopDeposit() {
        stopPolling()
        // Mirrors stopRefill, including the wait for idle before replying.
        ensureCashmatic { cm ->
            cm.stopDeposit { result ->
                if (result.isSuccess && result.code == 0) {
                    waitForIdle { invokeCallback("cashmaticPaymentCancelled(true)") }
                } else {
                    invokeCallback("cashmaticPaymentCancelled(false, '${escapeJs(result.message ?: "Failed to stop deposit")}')")
                }
            }
        }
    }

    // ── Miscellaneous ───────────────────────────────────────────

    fun startEmptyAll(reference: String? = null) {
        // Follows the same start, poll and failure pattern as refill, with the same JavaScript
        // callback names.
        ensureCashmatic { cm ->
            cm.startEmptyAll(reference, callback = { result ->
                if (result.isSuccess && result.code == 0) {
                    startPolling()
                } else {
                    if (result.code == 4) {
                        cm.getActiveTransaction { txResult ->
                            val op = txResult.data?.optString("operation") ?: "unknown"
                            invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Other operation active")}', '${escapeJs(op)}')")
                        }
                    } else {
                        invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Failed to start empty all")}', null)")
                    }
                }
            })
        }
    }

    fun startFloatAll(reference: String? = null) {
        // Same pattern as startEmptyAll, differing only in the request sent and the default error
        // text.
        ensureCashmatic { cm ->
            cm.startFloatAll(reference, callback = { result ->
                if (result.isSuccess && result.code == 0) {
                    startPolling()
                } else {
                    if (result.code == 4) {
                        cm.getActiveTransaction { txResult ->
                            val op = txResult.data?.optString("operation") ?: "unknown"
                            invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Other operation active")}', '${escapeJs(op)}')")
                        }
                    } else {
                        invokeCallback("cashmaticPaymentStarted(false, '${escapeJs(result.message ?: "Failed to start float")}', null)")
                    }
                }
            })
        }
    }

    // ── Stato ───────────────────────────────────────────────────

    fun getCashmaticStatus() {
        val prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ip = prefs.getString(PREF_CASHMATIC_IP, null)

        // Without a saved address the page receives a null IP, zero balances and connected=false.
        if (ip == null) {
            invokeCallback("cashmaticDeviceStatusReceived(null, 0, 0, 0, false, 0)")
            return
        }

        // Se l'helper non esiste, crealo con credenziali salvate
        if (cashmatic == null) {
            // Rebuilds the helper from saved settings, the same restore ensureCashmatic performs.
            // Here the address has already been checked, so no not_configured message is possible.
            val port = prefs.getInt(PREF_CASHMATIC_PORT, 50301)
            val username = prefs.getString(PREF_CASHMATIC_USERNAME, "cashmatic") ?: "cashmatic"
            val password = prefs.getString(PREF_CASHMATIC_PASSWORD, "admin") ?: "admin"
            cashmatic = CashmaticHelper(ip, port, username, password)
            // Ripristina token
            val savedToken = prefs.getString(PREF_CASHMATIC_TOKEN, null)
            val savedExpires = prefs.getLong(PREF_CASHMATIC_TOKEN_EXPIRES, 0L)
            if (savedToken != null && savedExpires > System.currentTimeMillis()) {
                cashmatic?.setToken(savedToken, savedExpires)
            }
        }

        // A single levels request provides both the balances and the connected flag. The flag is
        // true only when the request succeeds with code 0.
        cashmatic?.getAllLevels { result ->
            var coinBalance = 0
            var noteBalance = 0
            var connected = false

            if (result.isSuccess && result.code == 0) {
                val items = result.data?.optJSONArray("items")
                connected = true
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        val value = item.optInt("value", 0)
                        val level = item.optInt("level", 0)
                        val type = item.optString("type", "")
                        // Each item adds value × level to its type's total. For example, a coin
                        // with value 200 and level 5 adds 1000 to coinBalance. Items of other
                        // types are skipped, and missing fields count as 0.
                        val amount = value * level
                        if (type == "coin") coinBalance += amount
                        else if (type == "note") noteBalance += amount
                    }
                }
            }

            val grandTotal = coinBalance + noteBalance
            val timestamp = System.currentTimeMillis()

            // The IP comes from preferences, not from the device reply. The timestamp marks when
            // the reply was handled.
            invokeCallback("cashmaticDeviceStatusReceived('${escapeJs(ip)}', $coinBalance, $noteBalance, $grandTotal, $connected, $timestamp)")
        } ?: run {
            // cashmatic è null dopo creazione (non dovrebbe succedere)
            invokeCallback("cashmaticDeviceStatusReceived('${escapeJs(ip)}', 0, 0, 0, false, 0)")
        }
    }

    fun getFloatLevels() {
        // Coins and notes are fetched one after the other. A failed half is sent as an empty
        // object, and success is true if either half worked: coins succeeding with notes failing
        // gives true with notes as {}.
        ensureCashmatic { cm ->
            cm.getFloatLevelCoins { coinsResult ->
                val coins = if (coinsResult.isSuccess && coinsResult.code == 0) coinsResult.data ?: JSONObject() else JSONObject()
                cm.getFloatLevelNotes { notesResult ->
                    val notes = if (notesResult.isSuccess && notesResult.code == 0) notesResult.data ?: JSONObject() else JSONObject()
                    val success = (coinsResult.isSuccess && coinsResult.code == 0) || (notesResult.isSuccess && notesResult.code == 0)
                    // The JSONObjects are inserted via toString as object literals, which
                    // JavaScript accepts as written.
                    invokeCallback("cashmaticFloatLevelsReceived($success, $coins, $notes)")
                }
            }
        }
    }

    fun setFloatLevelCoins(denominationsJson: String) {
        ensureCashmatic { cm ->
            try {
                // The try covers parsing and issuing the request. Malformed JSON or missing keys
                // become a cashmaticFloatLevelSet failure for 'coins'.
                val denominations = parseDenominations(denominationsJson)
                cm.setFloatLevelCoins(denominations) { result ->
                    if (result.isSuccess && result.code == 0) {
                        invokeCallback("cashmaticFloatLevelSet(true, 'coins')")
                    } else {
                        invokeCallback("cashmaticFloatLevelSet(false, 'coins', '${escapeJs(result.message ?: "Failed")}')")
                    }
                }
            } catch (e: Exception) {
                invokeCallback("cashmaticFloatLevelSet(false, 'coins', '${escapeJs(e.message ?: "Invalid data")}')")
            }
        }
    }

    fun setFloatLevelNotes(denominationsJson: String) {
        ensureCashmatic { cm ->
            try {
                // Same as the coin path, reporting under 'notes'.
                val denominations = parseDenominations(denominationsJson)
                cm.setFloatLevelNotes(denominations) { result ->
                    if (result.isSuccess && result.code == 0) {
                        invokeCallback("cashmaticFloatLevelSet(true, 'notes')")
                    } else {
                        invokeCallback("cashmaticFloatLevelSet(false, 'notes', '${escapeJs(result.message ?: "Failed")}')")
                    }
                }
            } catch (e: Exception) {
                invokeCallback("cashmaticFloatLevelSet(false, 'notes', '${escapeJs(e.message ?: "Invalid data")}')")
            }
        }
    }

    fun getAllLevels() {
        // Splits the one levels list by type into two {"items": [...]} wrappers. Failure sends two
        // empty objects.
        ensureCashmatic { cm ->
            cm.getAllLevels { result ->
                if (result.isSuccess && result.code == 0) {
                    val items = result.data?.optJSONArray("items")
                    val coins = JSONArray()
                    val notes = JSONArray()
                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue
                            val type = item.optString("type", "")
                            if (type == "coin") coins.put(item)
                            else if (type == "note") notes.put(item)
                        }
                    }
                    val coinsWrapper = JSONObject().apply { put("items", coins) }
                    val notesWrapper = JSONObject().apply { put("items", notes) }
                    invokeCallback("cashmaticAllLevelsReceived(true, $coinsWrapper, $notesWrapper)")
                } else {
                    invokeCallback("cashmaticAllLevelsReceived(false, {}, {})")
                }
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────

    private fun parseDenominations(json: String): List<FloatLevel> {
        // Expects an array of objects, each with an integer value, a string currency and an
        // integer level. getInt, getString and getJSONObject throw on missing or mistyped entries,
        // and the callers report that as a failure. An empty array gives an empty list.
        val arr = JSONArray(json)
        val result = mutableListOf<FloatLevel>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(FloatLevel(
                value = obj.getInt("value"),
                currency = obj.getString("currency"),
                level = obj.getInt("level")
            ))
        }
        return result
    }

    private fun startPolling() {
        // Makes repeated starts harmless: a second operation started while polling keeps the
        // original loop and start time.
        if (isPolling) return
        isPolling = true
        pollingStartTime = System.currentTimeMillis()
        // The first poll runs at once on the calling thread. Later polls are posted to the main
        // handler.
        pollActiveTransaction()
    }

    /**
     * Public so the host can halt the loop. Clearing all handler messages also cancels waitForIdle
     * retries, whose callbacks then never run.
     */
    fun stopPolling() {
        isPolling = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The default start time is taken on the first call and handed to every retry, so the 30 s
     * budget covers all retries together. Once it is spent, the callback runs without confirming
     * idle.
     */
    private fun waitForIdle(startTime: Long = System.currentTimeMillis(), callback: () -> Unit) {
        val maxWaitMs = 30_000L
        if (System.currentTimeMillis() - startTime > maxWaitMs) {
            callback()
            return
        }
        // A failed request or any operation other than "idle" retries after POLL_INTERVAL_MS. With
        // no helper, the callback runs at once.
        cashmatic?.getActiveTransaction { result ->
            if (result.isSuccess && result.code == 0) {
                val operation = result.data?.optString("operation", "unknown")
                if (operation == "idle") {
                    callback()
                    return@getActiveTransaction
                }
            }
            handler.postDelayed({ waitForIdle(startTime, callback) }, POLL_INTERVAL_MS)
        } ?: callback()
    }

    private fun pollActiveTransaction() {
        if (!isPolling) return

        // A timeout ends the loop with a fixed JSON error and does not query the last transaction.
        if (System.currentTimeMillis() - pollingStartTime > POLL_TIMEOUT_MS) {
            isPolling = false
            invokeCallback("cashmaticPaymentCompleted(false, {\"error\": \"Polling timeout after 3 minutes\"})")
            return
        }

        // The reply checks isPolling again, because stopPolling may run while a request is in
        // flight.
        cashmatic?.getActiveTransaction { result ->
            if (!isPolling) return@getActiveTransaction
            if (result.isSuccess && result.code == 0) {
                val data = result.data
                if (data != null) {
                    val operation = data.optString("operation", "unknown")
                    val status = data.optString("status", "unknown")
                    val requested = data.optInt("requested", 0)
                    val inserted = data.optInt("inserted", 0)
                    val dispensed = data.optInt("dispensed", 0)
                    val notDispensed = data.optInt("notDispensed", 0)

                    // Every successful poll is forwarded to the page, the final idle one included,
                    // before deciding whether to continue.
                    invokeCallback("cashmaticPaymentStatus($requested, $inserted, $dispensed, $notDispensed, '${escapeJs(status)}', '${escapeJs(operation)}')")

                    // Any operation name other than "idle" keeps the loop going.
                    if (operation != "idle") {
                        scheduleNextPoll()
                    } else {
                        // Operazione terminata — recupera last transaction
                        isPolling = false
                        // isPolling is already false here, so a new startPolling can begin a fresh
                        // loop while this lookup is pending.
                        cashmatic?.getLastTransaction { lastResult ->
                            val lastData = lastResult.data
                            // Success needs a successful request with code 0 and an end value of
                            // "normal". Any other end value, or missing data, gives false.
                            val success = lastResult.isSuccess && lastResult.code == 0 && (lastData?.optString("end", "") == "normal")
                            // org.json's put with a null value stores no key, so when lastData is
                            // null the object carries only success.
                            val completionJson = JSONObject().apply {
                                put("success", success)
                                put("operation", lastData?.optString("operation", ""))
                                put("end", lastData?.optString("end", ""))
                                put("requested", lastData?.optInt("requested", 0))
                                put("inserted", lastData?.optInt("inserted", 0))
                                put("dispensed", lastData?.optInt("dispensed", 0))
                                put("notDispensed", lastData?.optInt("notDispensed", 0))
                                put("currency", lastData?.optString("currency", "EUR"))
                            }
                            invokeCallback("cashmaticPaymentCompleted($success, $completionJson)")
                        }
                    }
                }
            } else {
                // Failed status requests don't end the loop; they keep retrying until the timeout.
                scheduleNextPoll()
            }
        }
    }

    private fun scheduleNextPoll() {
        // Rechecked so a stop arriving between a reply and scheduling posts no further poll.
        if (!isPolling) return
        handler.postDelayed({ pollActiveTransaction() }, POLL_INTERVAL_MS)
    }

    /** Se cashmatic è null, proverà a caricare la configurazione salvata */
    private fun ensureCashmatic(block: (CashmaticHelper) -> Unit) {
        // An existing helper is used as is, without reading preferences again.
        if (cashmatic != null) {
            block(cashmatic!!)
            return
        }
        val prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ip = prefs.getString(PREF_CASHMATIC_IP, null)
        val port = prefs.getInt(PREF_CASHMATIC_PORT, 50301)
        val username = prefs.getString(PREF_CASHMATIC_USERNAME, "cashmatic") ?: "cashmatic"
        val password = prefs.getString(PREF_CASHMATIC_PASSWORD, "admin") ?: "admin"

        // With no saved address, block never runs, so the caller's own callback never fires. The
        // page gets cashmaticResult('not_configured') instead.
        if (ip == null) {
            invokeCallback("cashmaticResult('not_configured', 'Cashmatic not configured')")
            return
        }

        cashmatic = CashmaticHelper(ip, port, username, password)
        val savedToken = prefs.getString(PREF_CASHMATIC_TOKEN, null)
        val savedExpires = prefs.getLong(PREF_CASHMATIC_TOKEN_EXPIRES, 0L)
        // Uses the same unexpired-only token rule as connectCashmatic.
        if (savedToken != null && savedExpires > System.currentTimeMillis()) {
            cashmatic?.setToken(savedToken, savedExpires)
        }
        block(cashmatic!!)
    }

    private fun invokeCallback(jsCode: String) {
        // The WebView is checked here and again on the UI thread, since it may be collected in
        // between. If the context is not an Activity, the script is never posted.
        webView.get()?.let {
            (mContext as? Activity)?.runOnUiThread {
                webView.get()?.evaluateJavascript(jsCode, null)
            }
        }
    }

    /**
     * Backslashes are doubled first so the ones added for quotes and newlines aren't doubled
     * again. For example, it's becomes it\'s, ready to sit inside single-quoted JavaScript
     * strings.
     */
    private fun escapeJs(str: String): String {
        return str.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    fun disconnect() {
        // Polling stops and the helper is dropped before the saved settings and token are erased.
        // Afterwards, ensureCashmatic reports not_configured and getCashmaticStatus sends a null
        // status until connectCashmatic succeeds again.
        stopPolling()
        cashmatic = null
        val prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(PREF_CASHMATIC_IP)
            .remove(PREF_CASHMATIC_PORT)
            .remove(PREF_CASHMATIC_USERNAME)
            .remove(PREF_CASHMATIC_PASSWORD)
            .remove(PREF_CASHMATIC_TOKEN)
            .remove(PREF_CASHMATIC_TOKEN_EXPIRES)
            .apply()
    }
}
