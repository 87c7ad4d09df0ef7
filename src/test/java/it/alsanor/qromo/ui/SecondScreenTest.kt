/*
 * Robolectric tests of the second-screen bridge. The page calls the "Android" interface on the
 * orders WebView, and the activity shows a Presentation on an extra display, loads page paths into
 * it relative to the env host, and passes data to it. ConsoleWebView.events records both sides, as
 * the assertions read it: "js " entries are calls back to the main page, while "load2" and "js2"
 * entries are loads and scripts on the second screen.
 */
package it.alsanor.qromo.ui

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
import it.alsanor.qromo.utils.WebappInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import standin.ConsoleWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class])
class SecondScreenTest {

    private lateinit var activity: TabActivity
    private lateinit var android: WebappInterface

    @Before
    fun start() {
        activity = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        activity.getSharedPreferences("qromosun", Context.MODE_PRIVATE).edit().putString("env", "qromo.it").commit()
        android = shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface
        ConsoleWebView.events.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun events() = synchronized(ConsoleWebView.events) { ConsoleWebView.events.toList() }

    @Test
    fun withoutSecondDisplayEveryCallReportsAnError() {
        assertFalse(android.hasSecondScreen())
        // Without a display the two calls fail in different ways, in call order: show reports
        // no_display, and navigate, with nothing shown, reports no_presentation.
        android.showSecondScreen("display/")
        android.navigateSecondScreen("x")
        idle()
        assertNull(activity.secondScreenPresentation)
        val js = events().filter { it.startsWith("js ") }
        assertEquals(2, js.size)
        assertTrue(js[0], js[0].contains("onSecondScreenError('no_display')"))
        assertTrue(js[1], js[1].contains("onSecondScreenError('no_presentation')"))
    }

    @Test
    fun secondDisplayShowsSendsNavigatesAndHides() {
        // addDisplay takes resource qualifiers; a 1920x1080 dp display gives the activity a second
        // screen to present on.
        val displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        assertTrue(android.hasSecondScreen())

        android.showSecondScreen("display/")
        idle()
        val presentation = activity.secondScreenPresentation!!
        assertTrue(presentation.isShowing)
        assertEquals(displayId, presentation.display.displayId)
        val url = "https://qromo.it/display/"
        assertTrue(events().toString(), events().contains("load2 $url"))
        // JSONObject.quote wraps the URL in double quotes with JSON escapes, which is the form the
        // page callback's argument is checked in.
        assertTrue(events().any { it.startsWith("js ") && it.contains("onSecondScreenShow(${JSONObject.quote(url)})") })

        // The text is sent as a single-quoted JavaScript string, so "it's\n" arrives as 'it\'s\n':
        // the apostrophe and the newline are escaped and can't end the string or the line early.
        android.sendToSecondScreen("it's\n")
        idle()
        assertTrue(events().toString(), events().contains("js2 updateOrder('it\\'s\\n')"))

        android.navigateSecondScreen("x")
        idle()
        assertTrue(events().contains("load2 https://qromo.it/x"))
        assertTrue(events().any { it.startsWith("js ") && it.contains("onSecondScreenNavigate(${JSONObject.quote("https://qromo.it/x")})") })

        // Hiding dismisses the same presentation object and clears the activity's field, leaving
        // secondScreenPresentation null as it was before any show.
        android.hideSecondScreen()
        idle()
        assertFalse(presentation.isShowing)
        assertNull(activity.secondScreenPresentation)
        assertTrue(events().any { it.startsWith("js ") && it.contains("onSecondScreenHide()") })
    }
}
