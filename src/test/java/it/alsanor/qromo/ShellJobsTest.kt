package it.alsanor.qromo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import it.alsanor.qromo.utils.Env
import it.alsanor.qromo.utils.PaymentRequest
import it.alsanor.qromo.utils.WebappInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class ShellJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("qromosun", Context.MODE_PRIVATE)

    @Before
    fun clearEvents() = ConsoleWebView.events.clear()

    private fun launch(intent: Intent = Intent(app, TabActivity::class.java)): ActivityController<TabActivity> =
        Robolectric.buildActivity(TabActivity::class.java, intent).setup()

    private fun bridge(activity: Activity) =
        shadowOf(activity.requireViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface

    private fun payment(amount: Int?, desc: String? = null) = Intent(app, TabActivity::class.java)
        .setAction("it.alsanor.qromo.PAYMENT_REQUEST").apply {
            if (amount != null) putExtra("amount", amount)
            if (desc != null) putExtra("desc", desc)
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun invalidExternalPaymentRequestIsRefused() {
        val activity = launch(payment(0)).get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertFalse(shadowOf(activity).resultIntent.getBooleanExtra("isValid", true))
        assertEquals("Invalid amount: 0 (must be > 0)", shadowOf(activity).resultIntent.getStringExtra("error"))
    }

    @Test
    fun externalPaymentRequestReachesThePageOnceAndIsAnswered() {
        val controller = launch(payment(1250, "Tavolo 4"))
        val android = bridge(controller.get())
        repeat(2) {
            android.isThereExternalPaymentIntent()
            idle()
        }
        assertEquals(listOf("js handlePaymentIntentFromExternal(1250, \"Tavolo 4\")"),
            ConsoleWebView.events.filter { it.startsWith("js handle") })

        controller.newIntent(payment(800, "it's"))
        android.isThereExternalPaymentIntent()
        idle()
        assertEquals("js handlePaymentIntentFromExternal(800, \"it's\")", ConsoleWebView.events.last())

        android.triggerIntentBack("OK")
        idle()
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("OK", shadowOf(controller.get()).resultIntent.getStringExtra("status"))

        val other = launch(payment(100)).get()
        bridge(other).triggerIntentBack("KO")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }

    @Test
    fun paymentRequestRules() {
        val missing = PaymentRequest.fromIntent(payment(null), app)
        assertEquals(PaymentRequest(false, -1, null, "Invalid amount: -1 (must be > 0)", 2), missing)
        assertFalse(PaymentRequest.fromIntent(payment(-5, "x"), app).isValid)
        assertEquals(PaymentRequest(true, 1, null, null, null), PaymentRequest.fromIntent(payment(1), app))
    }

    @Test
    fun versions() {
        val android = bridge(launch().get())
        assertEquals(BuildConfig.VERSION_CODE.toString(), android.getAppVersionNumber())
        assertEquals(BuildConfig.VERSION_CODE, android.getVersion())
        assertFalse(android.isSecondScreen())
    }

    @Test
    fun whitelistedPreferencesRoundTripAndOthersAreRefused() {
        val android = bridge(launch().get())
        android.setStringPreference("fiscal_ip", "127.0.0.1:18080")
        android.setIntPreference("sound", 4)
        android.setBooleanPreference("printBig", true)
        assertEquals("127.0.0.1:18080", android.getStringPreference("fiscal_ip"))
        assertEquals(4, android.getIntPreference("sound"))
        assertTrue(android.getBooleanPreference("printBig", false))

        android.setStringPreference("env", "evil.example")
        android.setIntPreference("other", 1)
        android.setBooleanPreference("other", true)
        assertNull(android.getStringPreference("env"))
        assertEquals(-1, android.getIntPreference("other"))
        assertFalse(android.getBooleanPreference("other", true))
        assertFalse(prefs.contains("other"))
        assertEquals(Build.MANUFACTURER, android.getManufacturer())
        assertEquals(Build.DEVICE, android.getDevice())
    }

    @Test
    fun setEnvironmentStoresTheDomainAndReloadsTheConsole() {
        val activity = launch().get()
        val android = bridge(activity)
        for ((env, domain) in listOf(0 to "qromoalpha.it", 1 to "qromobeta.it", 2 to "qromotest.it", 3 to "qromo.it", 7 to "qromoalpha.it")) {
            android.setEnvironment(env, false)
            assertEquals(domain, prefs.getString("env", null))
        }
        android.setEnvironment(1, true)
        assertEquals("load https://qromobeta.it/console/new/", ConsoleWebView.events.last())
        // The page may leave refresh out, and finds the one-argument form as the WebView does
        WebappInterface::class.java.getMethod("setEnvironment", Int::class.javaPrimitiveType)
            .also { assertTrue(it.isAnnotationPresent(JavascriptInterface::class.java)) }.invoke(android, 2)
        assertEquals("qromotest.it", prefs.getString("env", null))
    }

    @Test
    fun localEnvFileOverridesTheEnvironmentAtStart() {
        val vars = Env.dotenv.javaClass.getDeclaredField("envVars").apply { isAccessible = true }
        val shipped = vars.get(Env.dotenv)
        vars.set(Env.dotenv, mapOf("LOCAL_ENV" to "true", "LOCAL_WEB_VIEW_LOCATION" to "localhost:8080"))
        try {
            launch()
            assertEquals("localhost:8080", prefs.getString("env", null))
        } finally {
            vars.set(Env.dotenv, shipped)
        }
        assertEquals("false", Env.dotenv["LOCAL_ENV"])
    }

    @Test
    fun checkPermissionsAsksForBluetoothAndLocationUntilGranted() {
        val activity = launch().get()
        val android = bridge(activity)
        assertFalse(android.checkPermissions())
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(TabActivity.REQUEST_PERMISSIONS, asked.requestCode)
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)))

        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(texts(activity.window.decorView).contains("Permessi bluetooth e location negati"))

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        assertTrue(android.checkPermissions())
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
