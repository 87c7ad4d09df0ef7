package it.alsanor.qromo.stripe

import android.content.Context
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.TerminalException
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.API
import it.alsanor.qromo.utils.WebappInterface
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.BackendServer
import standin.ConsoleWebView
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class StripeJobsTest {
    private val servers = mutableListOf<BackendServer>()
    private lateinit var activity: TabActivity

    @Before
    fun setUp() {
        API.getInstance().reset()
        ConsoleWebView.events.clear()
        // Success and failure both release the latch, so the wait ends either way.
        if (Terminal.isInitialized() && Terminal.getInstance().connectedReader != null) {
            val done = CountDownLatch(1)
            Terminal.getInstance().disconnectReader(object : Callback {
                override fun onSuccess() = done.countDown()
                override fun onFailure(e: TerminalException) = done.countDown()
            })
            await { done.count == 0L }
        }
    }

    @After
    fun tearDown() = servers.forEach { it.stop() }

    private fun server(tokenTtl: String = "3600"): BackendServer {
        // The TTL property is set only around start, so it applies to this server alone and later
        // servers start without it.
        System.setProperty("backend.tokenTtl", tokenTtl)
        return BackendServer.start(0).also { servers.add(it); System.clearProperty("backend.tokenTtl") }
    }

    private fun android(server: BackendServer): WebappInterface {
        RuntimeEnvironment.getApplication().getSharedPreferences("qromosun", Context.MODE_PRIVATE).edit()
            .putString("env", "localhost:${server.port()}").commit()
        // A new activity is built on each call, and the last one is kept so launchStripeSettings
        // can inspect the activities it starts.
        activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface
    }

    /**
     * Advances the main clock 50 ms a turn so delayed posts run, and fails after 10 s, reporting
     * the recorded page scripts.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out; page got ${js()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun js(): List<String> = synchronized(ConsoleWebView.events) { ConsoleWebView.events.toList() }

    private fun awaitJs(vararg calls: String) {
        // Each string must appear inside some "js " event, in any order and possibly in separate
        // scripts. An empty string is contained in every script, so it only requires that some
        // script arrived.
        await { calls.all { call -> js().any { it.startsWith("js ") && it.contains(call) } } }
        ConsoleWebView.events.clear()
    }

    private fun fetch(call: ((String?) -> Unit) -> Unit): String? {
        val done = CountDownLatch(1)
        var result: String? = null
        call { result = it; done.countDown() }
        await { done.count == 0L }
        return result
    }

    @Test
    fun activateLocalTerminalConnectsEachTypeSwitchingReaders() {
        val android = android(server())
        // No reader is connected yet, so the terminal id is empty.
        assertEquals("", android.getStripeTerminalId())
        // Each local terminal type connects its own reader model, and running them in sequence
        // makes each connect replace the reader from the previous turn.
        for ((type, device) in listOf("tap_on_phone" to DeviceType.TAP_TO_PAY_DEVICE,
                "handoff" to DeviceType.STRIPE_S700, "bluetooth" to DeviceType.WISEPAD_3)) {
            android.activateLocalTerminal("rt_demo", "tml_1", "42", type)
            // Only the bluetooth reader reports update progress, awaited up to 1.0. For the other
            // types update is empty, which every script contains.
            val update = if (type == "bluetooth") "notifyBluetoothUpdateProgress(1.0)" else ""
            awaitJs("successTapPhoneConnection(\"$type\")", update)
            val reader = Terminal.getInstance().connectedReader!!
            assertEquals(device, reader.deviceType)
            // The terminal id the page reads is the connected reader's serial number.
            assertEquals(reader.serialNumber, android.getStripeTerminalId())
        }
    }

    @Test
    fun activateLocalTerminalReportsRefusedTokens() {
        // With rt_unknown, the connection fails with a null reason.
        android(server()).activateLocalTerminal("rt_unknown", "tml_1", "42", "tap_on_phone")
        awaitJs("failedTapPhoneConnection(null)")
        // Login works, but every access token has expired: no connection token, no reader.
        val expiring = server(tokenTtl = "0")
        android(expiring).activateLocalTerminal("rt_demo", "tml_1", "42", "tap_on_phone")
        awaitJs("failedTapPhoneConnection(null)")
        // Neither failure leaves a reader connected.
        assertNull(Terminal.getInstance().connectedReader)
    }

    @Test
    fun payWithLocalTerminalPaysRefusesBadSecretAsksForPinAndCancels() {
        val android = android(server())
        val secret = "pi_3Abc123_secret_Xyz789"
        android.payWithLocalTerminal(secret, "tap_on_phone", "tml_1", "rt_demo", "42")
        // The first payment also connects the tap-on-phone reader.
        awaitJs("successTapPhoneConnection(\"tap_on_phone\")")
        // A secret that is not in payment intent form is refused with the reason payment_intent.
        android.payWithLocalTerminal("seti_123", "tap_on_phone", "tml_1", "rt_demo", "42")
        awaitJs("failedTapPhonePayment(\"payment_intent\")")
        // While this property is set, the payment fails with requires_pin. Clearing it in finally
        // keeps it from affecting later payments or tests.
        System.setProperty("stripe.declineCode", "offline_pin_required")
        try {
            android.payWithLocalTerminal(secret, "tap_on_phone", "tml_1", "rt_demo", "42")
            awaitJs("failedTapPhonePayment(\"requires_pin\")")
        } finally {
            System.clearProperty("stripe.declineCode")
        }

        ShadowLog.clear()
        android.payWithLocalTerminal(secret, "tap_on_phone", "tml_1", "rt_demo", "42")
        // Cancel is sent once the StripeHelper log shows the payment intent was created, so it
        // interrupts a payment already under way and reports canceled.
        await { ShadowLog.getLogsForTag("StripeHelper").any { it.msg.startsWith("createPaymentIntent onSuccess") } }
        Thread.sleep(100)
        android.cancelCurrentAction()
        awaitJs("failedTapPhonePayment(\"canceled\")")
    }

    @Test
    fun launchStripeSettingsOnlyOnBbpos() {
        val android = android(server())
        val shadow = shadowOf(activity)
        // Drains the activities started while building, so the next check sees only what
        // launchStripeSettings starts.
        while (shadow.nextStartedActivity != null) Unit
        android.launchStripeSettings()
        assertNull(shadow.nextStartedActivity)
        val manufacturer = Build.MANUFACTURER
        // Build.MANUFACTURER is a static shared by the whole test run, so it is restored in
        // finally.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "BBPOS")
        try {
            android.launchStripeSettings()
            assertEquals("stripe://settings/", shadow.nextStartedActivity.dataString)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        }
    }

    @Test
    fun connectionTokenRefreshesOnceOn401() {
        val path = "/API/v1/businesses/42/payments/stripe/connection/token"
        // With a TTL of 3600, the refreshed token works and the retry returns 200. With a TTL of
        // 0, the refreshed token is already expired, the retry gets 401 and no pst_ token comes
        // back. Either way, the request log shows exactly one refresh after the first 401.
        for ((ttl, expected) in listOf("3600" to true, "0" to false)) {
            val backend = server(ttl)
            // Reset before each turn's init so it logs in afresh, which gives the POST that opens
            // the expected request log.
            API.getInstance().reset()
            assertTrue(fetch { API.getInstance().init("https://localhost:${backend.port()}/API/v1", "rt_demo", "42", it) } != null)
            // Expiring the tokens issued at login makes the next GET answer 401.
            backend.expireAccessTokens()
            val token = fetch { API.getInstance().getStripeConnectionToken(it) }
            assertEquals(expected, token?.startsWith("pst_") == true)
            val retry = if (expected) 200 else 401
            assertEquals(listOf("POST /API/v1/oauth/token 200", "GET $path 401", "POST /API/v1/oauth/token 200", "GET $path $retry"),
                backend.requests())
        }
    }
}
