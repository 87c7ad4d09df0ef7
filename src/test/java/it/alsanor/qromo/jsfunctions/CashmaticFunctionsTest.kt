package it.alsanor.qromo.jsfunctions

import android.os.Looper
import android.webkit.WebView
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.WebappInterface
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CashmaticServer
import standin.ConsoleWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class CashmaticFunctionsTest {
    private lateinit var server: CashmaticServer
    private lateinit var android: WebappInterface

    @Before
    fun launch() {
        // Port 0 lets the system pick a free port, which is read back through server.port()
        // wherever the bridge is pointed at the server.
        server = CashmaticServer.start(0).apply { setStepMillis(0) }
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        // The bridge is taken from the WebView shadow under the name "Android", so the tests call
        // the same object that the page's scripts reach.
        android = shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface
    }

    @After
    fun stop() {
        // Polling is stopped first, so that no poll scheduled on the main looper outlives this
        // test's server.
        android.stopCashmaticPolling()
        server.stop()
    }

    /**
     * The list is copied while holding its own lock. Only entries with the "js " prefix are
     * scripts sent to the page, and they are returned without it: "js cashmaticResult('success')"
     * becomes "cashmaticResult('success')".
     */
    private fun js() = synchronized(ConsoleWebView.events) {
        ConsoleWebView.events.filter { it.startsWith("js ") }.map { it.removePrefix("js ") }
    }

    /** Waits for a script starting with prefix; with poll the main clock moves on one poll interval a turn. */
    private fun await(prefix: String, poll: Boolean = false): String {
        // The 10-second limit is on the wall clock. The 20 ms sleep each turn gives work off the
        // main thread time to post its result before the looper is idled again.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            if (poll) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) else shadowOf(Looper.getMainLooper()).idle()
            // This returns the oldest matching script, not the newest, which is why callers clear
            // the events before the action.
            js().firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $prefix in ${js()}")
    }

    private fun on(prefix: String, poll: Boolean = false, action: () -> Unit): String {
        // Clearing first keeps a script left over from an earlier call with the same prefix from
        // satisfying this wait.
        ConsoleWebView.events.clear()
        action()
        return await(prefix, poll)
    }

    private fun connect() = assertEquals("cashmaticResult('success')",
        on("cashmaticResult") { android.connectCashmatic("127.0.0.1", server.port(), "cashmatic", "admin") })

    /**
     * Takes the text after the first ", " and drops the closing parenthesis, so
     * "cashmaticPaymentCompleted(true, {...})" yields the {...} object. It waits with poll on, so
     * the clock moves and polls can run.
     */
    private fun completion(prefix: String) = JSONObject(await(prefix, poll = true).substringAfter(", ").removeSuffix(")"))

    @Test
    fun connectStatusAndDisconnect() {
        val notConfigured = "cashmaticResult('not_configured', 'Cashmatic not configured')"
        // Before any connect, every call answers not_configured and the status reports no host and
        // zero amounts.
        assertEquals(notConfigured, on("cashmaticResult") { android.startCashmaticPayment(100, "X") })
        assertEquals("cashmaticDeviceStatusReceived(null, 0, 0, 0, false, 0)", on("cashmaticDevice") { android.getCashmaticStatus() })
        // A wrong password maps to auth_failed.
        assertEquals("cashmaticResult('auth_failed', 'Wrong username or password')",
            on("cashmaticResult") { android.connectCashmatic("127.0.0.1", server.port(), "cashmatic", "nope") })
        connect()
        // The connected status carries the host and the totals, where 91300 is 21300 + 70000; the
        // last field is not checked.
        assertTrue(on("cashmaticDevice") { android.getCashmaticStatus() }
            .startsWith("cashmaticDeviceStatusReceived('127.0.0.1', 21300, 70000, 91300, true, "))
        android.disconnectCashmatic()
        // After disconnect, the bridge is back in the unconfigured state.
        assertEquals(notConfigured, on("cashmaticResult") { android.getCashmaticAllLevels() })
    }

    @Test
    fun paymentCompletesByPollingOrByCommit() {
        connect()
        assertEquals("cashmaticPaymentStarted(true)", on("cashmaticPaymentStarted") { android.startCashmaticPayment(1250, "T1") })
        // Completion is awaited before the statuses are read, so the whole payment run is in the
        // event list.
        val done = completion("cashmaticPaymentCompleted(true")
        // Paying 1250 with 1500 inserted gives 250 in change. The status moves from inserting to
        // dispensing and ends with an idle status that resets all amounts.
        assertEquals(listOf("cashmaticPaymentStatus(1250, 1000, 0, 0, 'inserting', 'payment')",
            "cashmaticPaymentStatus(1250, 1500, 0, 0, 'inserting', 'payment')",
            "cashmaticPaymentStatus(1250, 1500, 250, 0, 'dispensing', 'payment')",
            "cashmaticPaymentStatus(0, 0, 0, 0, 'idle', 'idle')"), js().filter { it.startsWith("cashmaticPaymentStatus") })
        assertEquals("""{"success":true,"operation":"payment","end":"normal","requested":1250,"inserted":1500,"dispensed":250,"notDispensed":0,"currency":"EUR"}""", done.toString())

        // on() clears the events, so the next completion is the one for T2 and not the earlier
        // payment.
        on("cashmaticPaymentStarted(true)") { android.startCashmaticPayment(9000, "T2") }
        assertEquals("cashmaticPaymentCommitted(true)", on("cashmaticPaymentCommitted") { android.commitCashmaticPayment() })
        val committed = completion("cashmaticPaymentCompleted(true")
        assertEquals(listOf("payment", "normal", 9000), listOf(committed["operation"], committed["end"], committed["requested"]))
        // A second commit finds no payment left to commit.
        assertEquals("cashmaticPaymentCommitted(false, 'No payment in progress')", on("cashmaticPaymentCommitted") { android.commitCashmaticPayment() })
    }

    @Test
    fun secondStartWhileRunningThenCancel() {
        connect()
        on("cashmaticPaymentStarted(true)") { android.startCashmaticPayment(9000, "T1") }
        // Only one operation runs at a time, and the refusal names the active one.
        assertEquals("cashmaticPaymentStarted(false, 'Another operation is active', 'payment')",
            on("cashmaticPaymentStarted") { android.startCashmaticPayment(500, "T2") })
        assertEquals("cashmaticPaymentCancelled(true)", on("cashmaticPaymentCancelled") { android.cancelCashmaticPayment() })
        // Cancel is accepted once; the second call finds nothing in progress.
        assertEquals("cashmaticPaymentCancelled(false, 'No payment in progress')", on("cashmaticPaymentCancelled") { android.cancelCashmaticPayment() })
    }

    @Test
    fun refillDepositFloatAllAndEmptyAll() {
        connect()
        // Refill and deposit report through the same status callback, with the operation name as
        // the last argument. Stopping either one answers with cashmaticPaymentCancelled.
        assertTrue(on("cashmaticPaymentStatus", poll = true) { android.startCashmaticRefill("R1") }.endsWith("'inserting', 'refill')"))
        assertEquals("cashmaticPaymentCancelled(true)", on("cashmaticPaymentCancelled") { android.stopCashmaticRefill() })
        assertTrue(on("cashmaticPaymentStatus", poll = true) { android.startCashmaticDeposit("D1") }.endsWith("'inserting', 'deposit')"))
        assertEquals("cashmaticPaymentCancelled(true)", on("cashmaticPaymentCancelled") { android.stopCashmaticDeposit() })
        assertEquals("cashmaticPaymentCancelled(false, 'No deposit in progress')", on("cashmaticPaymentCancelled") { android.stopCashmaticDeposit() })

        // This call is made without on(), so it relies on the clear done by the previous on().
        android.startCashmaticFloatAll("F1")
        assertEquals(listOf("floatAll", "normal"), completion("cashmaticPaymentCompleted(true").let { listOf(it["operation"], it["end"]) })
        // The list is cleared by hand because await returns the first match, which would otherwise
        // be the float-all completion.
        ConsoleWebView.events.clear()
        android.startCashmaticEmptyAll("E1")
        val emptied = completion("cashmaticPaymentCompleted(true")
        assertEquals(listOf("emptyAll", 37400), listOf(emptied["operation"], emptied["dispensed"]))
        // After emptying, the status reports zero for all three totals.
        assertTrue(on("cashmaticDevice") { android.getCashmaticStatus() }.startsWith("cashmaticDeviceStatusReceived('127.0.0.1', 0, 0, 0, true, "))
    }

    @Test
    fun floatLevelsAndAllLevels() {
        connect()
        // The first float level listed is the EUR coin of value 1, at level 50.
        assertTrue(on("cashmaticFloatLevelsReceived") { android.getCashmaticFloatLevels() }
            .startsWith("""cashmaticFloatLevelsReceived(true, {"items":[{"value":1,"currency":"EUR","level":50},"""))
        assertEquals("cashmaticFloatLevelSet(true, 'coins')",
            on("cashmaticFloatLevelSet") { android.setCashmaticFloatLevelCoins("""[{"value":200,"currency":"EUR","level":40}]""") })
        // A coin level that was set is returned by the next read.
        assertTrue(on("cashmaticFloatLevelsReceived") { android.getCashmaticFloatLevels() }.contains("""{"value":200,"currency":"EUR","level":40}"""))
        // Each failure names the kind, coins or notes, and carries an error message. An unknown
        // denomination and text that is not JSON both fail.
        assertEquals("cashmaticFloatLevelSet(false, 'notes', 'Unknown note denomination 7')",
            on("cashmaticFloatLevelSet") { android.setCashmaticFloatLevelNotes("""[{"value":7,"currency":"EUR","level":1}]""") })
        assertTrue(on("cashmaticFloatLevelSet") { android.setCashmaticFloatLevelCoins("not json") }.startsWith("cashmaticFloatLevelSet(false, 'coins', '"))

        // The reply holds two JSON objects separated by a comma, coins first and then notes.
        // nextValue reads one object, and nextClean skips the comma between them.
        val all = JSONTokener(on("cashmaticAllLevelsReceived(true") { android.getCashmaticAllLevels() }.substringAfter("true, "))
        val coins = (all.nextValue() as JSONObject).getJSONArray("items")
        all.nextClean()
        val notes = (all.nextValue() as JSONObject).getJSONArray("items")
        // There are 8 coin entries and 4 note entries, each tagged with its type; index 7 is the
        // last coin.
        assertEquals(listOf(8, 4), listOf(coins.length(), notes.length()))
        assertEquals(listOf("coin", "note"), listOf(coins.getJSONObject(7).getString("type"), notes.getJSONObject(0).getString("type")))
    }

    @Test
    fun pollingStopsOnRequestAndTimesOut() {
        connect()
        on("cashmaticPaymentStatus", poll = true) { android.startCashmaticRefill("R1") }
        android.stopCashmaticPolling()
        // The pause lets work already under way finish before the baseline count is taken.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        val seen = js().size
        // Once polling is stopped, five more 300 ms polling intervals must add no script.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(20) }
        assertEquals(seen, js().size)

        on("cashmaticPaymentCancelled(true)") { android.stopCashmaticRefill() }
        on("cashmaticPaymentStatus", poll = true) { android.startCashmaticDeposit("D1") }
        // Reflection reaches the private CashmaticFunctions instance inside the bridge and moves
        // its polling start 181 s back. That is just past the 180 s of three minutes, so the next
        // poll reports the timeout without waiting three real minutes.
        val functions = WebappInterface::class.java.getDeclaredField("cashmaticFunctions").apply { isAccessible = true }.get(android)
        CashmaticFunctions::class.java.getDeclaredField("pollingStartTime").apply { isAccessible = true }
            .setLong(functions, System.currentTimeMillis() - 181_000)
        assertEquals("cashmaticPaymentCompleted(false, {\"error\": \"Polling timeout after 3 minutes\"})", await("cashmaticPaymentCompleted", poll = true))
    }
}
