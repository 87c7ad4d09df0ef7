/*
 * Robolectric tests of new-order sounds and push-device registration. The page bridge and
 * MyFirebaseMessagingService both pick the sound from the int preference sound in the qromosun
 * file, and Sounds.played lists the names of sounds that actually played. updateDevice stores a
 * device id and reports it to the page with the push token, and logout reports it again with null
 * in place of the token. Sounds.register runs before each test, and idle() advances the looper 20
 * ms at a time so posted playback runs.
 */
package it.alsanor.qromo.utils

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import it.alsanor.qromo.R
import it.alsanor.qromo.TabActivity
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.ConsoleWebView
import standin.PushToken
import standin.Sounds
import java.io.IOException
import java.time.Duration

/**
 * instrumentedPackages has Robolectric load the Firebase messaging package through its own class
 * loader, so the shadows listed here can act on its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleWebView::class, PushToken::class], instrumentedPackages = ["com.google.firebase.messaging"])
class PushSoundDeviceTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("qromosun", Context.MODE_PRIVATE)

    @Before
    fun registerSounds() {
        Sounds.register(RuntimeEnvironment.getApplication())
    }

    private fun launch() = Robolectric.buildActivity(TabActivity::class.java).setup()

    private fun bridge(activity: TabActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webViewOrders)).getJavascriptInterface("Android") as WebappInterface

    /**
     * idleFor moves the looper clock forward 20 ms and runs whatever falls due in that time, not
     * only what is already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun js() = synchronized(ConsoleWebView.events) { ConsoleWebView.events.filter { it.startsWith("js ") } }

    @Test
    fun newOrderSoundFollowsPreferenceAndPlaySoundPlaysByIndex() {
        val android = bridge(launch().get())
        android.setIntPreference("sound", 3)
        android.playNewOrder()
        idle()
        assertEquals(listOf("sound3"), Sounds.played)

        // A sound preference of 10 plays nothing for the new-order call, so the list grows only by
        // sound7 from playSound(7), which plays by index without the preference.
        android.setIntPreference("sound", 10)
        android.playNewOrder()
        idle()
        android.playSound(7)
        idle()
        assertEquals(listOf("sound3", "sound7"), Sounds.played)

        // A sound that can't be opened is skipped, without a crash
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw.sound2}"), IOException())
        android.setIntPreference("sound", 2)
        android.playNewOrder()
        android.playSound(2)
        idle()
        assertEquals(listOf("sound3", "sound7"), Sounds.played)
    }

    @Test
    fun pushMessageWhileAppRunsPlaysNewOrderSound() {
        launch()
        prefs.edit().putInt("sound", 5).commit()
        // setupService creates the service, and a data message with an order key goes straight to
        // onMessageReceived while the activity launched above is alive; sound 5 comes from the
        // preference written after that launch.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").addData("order", "1").build())
        idle()
        assertEquals(listOf("sound5"), Sounds.played)
    }

    @Test
    fun updateDeviceHandsThePushTokenToThePageAndLogoutClearsIt() {
        // Android starts the manifest's FirebaseInitProvider before the app; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "it.alsanor.qromo.firebaseinitprovider")
        prefs.edit().putInt("sound", 4).commit()
        val first = launch()
        ConsoleWebView.events.clear()
        // updateDevice returns the id at once and saves it under deviceId. The page call follows
        // on the looper and carries the id, the push token and the sound preference 4.
        val deviceId = bridge(first.get()).updateDevice()
        assertTrue(deviceId.isNotEmpty())
        assertEquals(prefs.getString("deviceId", null), deviceId)
        idle()
        assertEquals(listOf("js updateBusinessDevice('$deviceId', '${PushToken.TOKEN}', 4)"), js())
        // After the first activity is torn down, a new one returns the same id, so the id comes
        // from preferences rather than from the activity.
        first.pause().stop().destroy()
        val again = bridge(launch().get())
        assertEquals(deviceId, again.updateDevice())
        idle()

        // With an access token set, logout reports the device with null as its push token and
        // clears API's access token.
        API.getInstance().accessToken = "token"
        ConsoleWebView.events.clear()
        again.logout()
        idle()
        assertEquals(listOf("js updateBusinessDevice('$deviceId', null, 4)"), js())
        assertNull(API.getInstance().accessToken)
    }
}
