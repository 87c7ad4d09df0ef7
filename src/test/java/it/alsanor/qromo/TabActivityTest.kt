package it.alsanor.qromo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.alsanor.qromo.utils.MyFcmMessageReceiver
import it.alsanor.qromo.utils.WebappInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import standin.ConsoleWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class TabActivityTest {

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startLoadsTheConsoleWithTheBridgeAndKeepsTheDeviceId() {
        val first = Robolectric.buildActivity(TabActivity::class.java).setup()
        val webView = first.get().requireViewById<WebView>(R.id.webViewOrders)
        assertEquals("https://qromo.it/console/new/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebappInterface)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(first.get()).lastRequestedPermission.requestedPermissions.single())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.broadcastReceiver is MyFcmMessageReceiver })

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("qromosun", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null)
        assertNotNull(deviceId)
        first.pause().stop().destroy()
        Robolectric.buildActivity(TabActivity::class.java).setup()
        assertEquals(deviceId, prefs.getString("deviceId", null))
    }

    @Test
    fun navigationKeepsAllowedDomainsAndGoesBackThroughHistory() {
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        val webView = activity.requireViewById<WebView>(R.id.webViewOrders)
        val engine = shadowOf(webView) as ConsoleWebView
        val progress = activity.requireViewById<View>(R.id.progressBarWebView)
        idle(1000)
        ConsoleWebView.events.clear()
        engine.open("https://app.example/console/x")
        idle(250)
        assertEquals(1f, progress.alpha)
        idle(600)
        assertEquals(0f, progress.alpha)
        assertEquals(1f, webView.alpha)

        engine.open("https://qromo.it/console/orders")
        idle(1000)
        // Other hosts, also one holding an allowed domain's first label, go to the browser, from old WebViews too
        for (url in listOf("https://alphabet.org/", "https://elsewhere.org/")) {
            engine.open(url)
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        @Suppress("DEPRECATION")
        assertTrue(engine.webViewClient.shouldOverrideUrlLoading(webView, "https://elsewhere.org/a"))
        assertEquals("https://elsewhere.org/a", shadowOf(activity).nextStartedActivity.dataString)
        repeat(2) {
            activity.onBackPressedDispatcher.onBackPressed()
            idle(1000)
        }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("https://app.example/console/x", "https://qromo.it/console/orders", "https://app.example/console/x",
            "https://qromo.it/console/new/"), ConsoleWebView.events.filter { it.startsWith("load ") }.map { it.substring(5) })
    }

    @Test
    fun pageCameraRequestIsGrantedOnlyWithTheCameraPermission() {
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        val chrome = shadowOf(activity.requireViewById<WebView>(R.id.webViewOrders)).webChromeClient
        val answers = mutableListOf<String>()
        fun request() = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://qromo.it")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answers += "grant" }
            override fun deny() { answers += "deny" }
        }
        chrome.onPermissionRequest(request())
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(request())
        assertEquals(listOf("deny", "grant"), answers)
    }

    @Test
    fun bbposOverlayShowsBatteryAndClock() {
        ShadowBuild.setManufacturer("BBPOS")
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.requestedOrientation)
        val overlay = activity.requireViewById<View>(R.id.statusBarOverlay)
        val root = activity.requireViewById<ViewGroup>(R.id.container)
        for ((top, expected) in listOf(60 to 60, 0 to 24)) {
            ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, top, 0, 0)).build())
            assertEquals(expected, overlay.layoutParams.height)
        }

        val battery = activity.requireViewById<TextView>(R.id.batteryIndicator)
        fun send(intent: Intent) {
            activity.sendBroadcast(intent)
            idle()
        }
        fun icon() = shadowOf(battery.compoundDrawablesRelative[0]).createdFromResId
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals("74%", battery.text.toString())
        assertEquals(R.drawable.ic_battery_high, icon())
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals(R.drawable.ic_battery_charging, icon())
        send(Intent(Intent.ACTION_BATTERY_CHANGED))
        assertEquals(View.GONE, battery.visibility)
        assertTrue(activity.requireViewById<TextView>(R.id.clockIndicator).text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun otherMakersHideTheOverlay() {
        val activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.statusBarOverlay).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
