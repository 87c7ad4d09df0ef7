/*
 * Hosts the main tab screen: it lays content out around the system bars, makes sure a stored
 * device ID exists, asks for notification permission and takes payment requests delivered by
 * intent. A payment request arriving through onCreate or onNewIntent is parsed into paymentRequest
 * and clears hasProcessedPaymentIntent. An invalid one ends the activity with RESULT_CANCELED. On
 * BBPOS devices the window draws under a transparent status bar, so a custom overlay shows battery
 * and clock indicators fed by receivers registered in onResume and dropped in onPause. The FCM
 * receiver and the Sunmi service start in onCreate and are released in onDestroy.
 */
package it.alsanor.qromo

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.google.android.material.snackbar.Snackbar
import it.alsanor.qromo.databinding.ActivityTabBinding
import it.alsanor.qromo.stripe.StripeHelper
import it.alsanor.qromo.ui.SecondScreenPresentation
import it.alsanor.qromo.utils.Env
import it.alsanor.qromo.utils.MyFcmMessageReceiver
import it.alsanor.qromo.utils.PaymentRequest
import it.alsanor.qromo.utils.SunmiHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class TabActivity : AppCompatActivity() {

    /**
     * Reset to false each time handleIntents stores a valid request, so the new request counts as
     * not yet handled.
     */
    var hasProcessedPaymentIntent: Boolean = false

    private lateinit var binding: ActivityTabBinding
    private lateinit var receiver: MyFcmMessageReceiver

    /**
     * Build.MANUFACTURER is fixed for the device, so this one value consistently selects
     * edge-to-edge mode, the overlay layout and the indicator receivers across every lifecycle
     * call.
     */
    private val isOverlayDevice = Build.MANUFACTURER == "BBPOS"

    /**
     * Refreshes the overlay clock on minute ticks and on time or time-zone changes; registered
     * only while resumed on overlay devices.
     */
    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = updateClock()
    }

    /**
     * Hours and minutes in 24-hour form, e.g. 09:05; the locale is captured when the activity is
     * constructed.
     */
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Turns a battery-changed broadcast into a percentage label and icon; it is also called
     * directly with the sticky intent at registration, so the indicator is filled before the first
     * change arrives.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // The -1 defaults mark missing extras; because scale is also checked against zero
            // below, the division never divides by zero.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery still on the charger counts as charging and shows the charging icon
            // whatever the level.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            with(binding.batteryIndicator) {
                // Because with is inline, this return leaves onReceive entirely, hiding the
                // indicator when no percentage can be computed.
                if (level < 0 || scale <= 0) {
                    visibility = View.GONE
                    return
                }
                // Scales to 0..100 whatever the reported scale, e.g. level 37 of scale 50 gives
                // 74.0, which rounds to 74; float math avoids truncating before rounding.
                val pct = (level * 100f / scale).roundToInt()
                visibility = View.VISIBLE
                text = "$pct%"
                // Only the start drawable is set; passing null for the other three clears any top,
                // end or bottom icon.
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        this@TabActivity,
                        if (charging) R.drawable.ic_battery_charging
                        else batteryDrawableFor(pct)
                    ),
                    null, null, null
                )
            }
        }
    }

    /**
     * Order matters: window mode is set before the content view, binding is inflated before the
     * inset listener and initDevice use it, and the intent is handled only after that setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("TabActivity", "onCreate called - Instance hash: ${System.identityHashCode(this)}, Intent action: ${intent.action}")

        windowStatusBar()

        binding = ActivityTabBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sull'overlay device l'overlay prende l'altezza dello status bar (con un minimo),
        // mentre il contenitore riceve come padding inferiore la navigation bar o l'IME.
        if (isOverlayDevice) {
            val minStatusBarPx = resources.getDimensionPixelSize(R.dimen.status_bar_overlay_min_height)
            // The insets are returned unconsumed, so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
                val statusInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
                val navigationInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

                binding.statusBarOverlay.updateLayoutParams<ViewGroup.LayoutParams> {
                    // Example: a 24 px status bar with a 32 px minimum gives a 32 px overlay; a 48
                    // px status bar gives 48 px.
                    height = maxOf(statusInsets.top, minStatusBarPx)
                }
                binding.fragmentContainerView.apply {
                    // Takes the larger of navigation bar and keyboard, so when the keyboard opens
                    // over a 48 px nav bar the content lifts by the keyboard height alone rather
                    // than by both added together.
                    updatePadding(bottom = maxOf(navigationInsets.bottom, imeInsets.bottom))
                }
                windowInsets
            }
        } else {
            // Here decor fits the system windows, so the system draws its own status bar and the
            // overlay is not needed.
            binding.statusBarOverlay.visibility = View.GONE
        }

        initDevice()

        handleIntents(intent)

        SunmiHelper.getInstance().initService(this)

        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app can reach it.
        receiver = MyFcmMessageReceiver()
        val filter = IntentFilter("MY_FCM_MESSAGE_RECEIVED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            //noinspection UnspecifiedRegisterReceiverFlag
            registerReceiver(receiver, filter)
        }

        // When the env file sets LOCAL_ENV to true, the stored env preference is overwritten with
        // the local web view location on every creation; otherwise the preference keeps its
        // previous value.
        val dotenv = Env.dotenv
        val prefs = getSharedPreferences("qromosun", MODE_PRIVATE)
        prefs.edit().apply {
            if (dotenv["LOCAL_ENV"] == "true") {
                putString("env", dotenv["LOCAL_WEB_VIEW_LOCATION"])
            }
        }.apply()

    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissed and cleared so no presentation remains tied to the destroyed activity.
        secondScreenPresentation?.dismiss()
        secondScreenPresentation = null

        SunmiHelper.getInstance().deinitService(this)
        unregisterReceiver(receiver)
    }

    /**
     * Creates a random UUID device ID only when none is stored, so the ID stays the same across
     * launches in the qromosun preferences.
     */
    private fun initDevice() {
        val prefs = getSharedPreferences("qromosun", MODE_PRIVATE)
        if (prefs.getString("deviceId", null) == null) {
            prefs.edit().putString("deviceId", UUID.randomUUID().toString()).apply()
        }

        // registerForActivityResult must be called before the activity is started, which holds
        // because initDevice runs from onCreate.
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                Log.i("MainActivity", "Permission to post notifications granted")
            } else {
                Snackbar.make(
                    binding.root,
                    "You need to grant notification permission to receive background orders",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }

        // Below Android 13 notifications need no runtime permission, so nothing is requested. Both
        // the rationale branch and the default branch launch the same request; only an already
        // granted permission skips it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED -> {
                    Log.i("MainActivity", "Permission to post notifications granted")
                }
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_PERMISSIONS) {
            // Both permissions start out granted in the map, so one absent from the reported
            // arrays counts as granted. Only an explicit denial of either shows the snackbar: e.g.
            // only BLUETOOTH reported and denied gives the snackbar, while only location reported
            // and granted is logged.
            val permissionMap = mutableMapOf(
                Manifest.permission.BLUETOOTH to PackageManager.PERMISSION_GRANTED,
                Manifest.permission.ACCESS_FINE_LOCATION to PackageManager.PERMISSION_GRANTED
            )
            permissions.forEachIndexed { index, permission ->
                permissionMap[permission] = grantResults[index]
            }
            if ((permissionMap[Manifest.permission.BLUETOOTH] == PackageManager.PERMISSION_GRANTED) &&
                (permissionMap[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("MainActivity", "Permessi bluetooth e location concessi")
            } else {
                Snackbar.make(binding.root, "Permessi bluetooth e location negati", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs before the content view is set; on overlay devices the app draws edge to edge and
     * relies on the inset listener in onCreate to size the overlay and padding.
     */
    private fun windowStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (isOverlayDevice) {
            // Il contenuto viene disegnato sotto uno status bar trasparente
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
        } else {
            // Il contenuto resta entro i limiti delle system bar
            WindowCompat.setDecorFitsSystemWindows(window, true)
        }

        WindowCompat.getInsetsController(window, window.decorView)?.run {
            show(WindowInsetsCompat.Type.systemBars())
            // Setting both to false gives light bar icons, which suit dark backgrounds.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    /**
     * Reached when the existing activity is reused for a new intent; setIntent keeps getIntent in
     * step with the latest payment request.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("TabActivity", "onNewIntent called with action: ${intent?.action}")
        Log.d("TabActivity", "Instance hash: ${System.identityHashCode(this)}")
        intent?.let {
            setIntent(it)
            handleIntents(it)
        }
    }

    /**
     * Only the PAYMENT_REQUEST action is acted on; any other or null action is ignored.
     */
    private fun handleIntents(intent: Intent) {
        when (intent.action) {
            "it.alsanor.qromo.PAYMENT_REQUEST" -> {
                val request = PaymentRequest.fromIntent(intent, this)

                // An invalid request returns isValid=false and the error to the caller and
                // finishes. A valid one replaces any earlier pending request.
                if (!request.isValid) {
                    val returnIntent = Intent().apply {
                        putExtra("isValid", false)
                        putExtra("error", request.error)
                    }
                    setResult(RESULT_CANCELED, returnIntent)
                    this@TabActivity.finish()
                } else {
                    Log.d("TabActivity", "handleIntents: Payment request received, amount=${request.amount}")
                    paymentRequest = request
                    hasProcessedPaymentIntent = false
                }
            }
        }
    }

    /**
     * Holds the latest valid request; it is null until one arrives and is not cleared here once
     * processed.
     */
    var paymentRequest: PaymentRequest? = null
    var secondScreenPresentation: SecondScreenPresentation? = null

    override fun onResume() {
        super.onResume()
        // The overlay receivers live only while the activity is resumed, so the indicators stop
        // updating in the background.
        if (isOverlayDevice) registerStatusBarListeners()
    }

    override fun onPause() {
        super.onPause()
        // Reader discovery is cancelled on every pause, on overlay and non-overlay devices alike.
        StripeHelper.getInstance().cancelDiscovery()
        if (isOverlayDevice) unregisterStatusBarListeners()
    }

    private fun registerStatusBarListeners() {
        val batteryIntent = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent;
        // passing it straight to the receiver fills the indicator without waiting for the next
        // change.
        val sticky = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(batteryReceiver, batteryIntent, RECEIVER_NOT_EXPORTED)
        else
            //noinspection UnspecifiedRegisterReceiverFlag
            registerReceiver(batteryReceiver, batteryIntent)
        sticky?.let { batteryReceiver.onReceive(this, it) }

        // Minute ticks keep the clock current; the two change actions cover manual time or zone
        // edits made between ticks.
        IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }.also { filter ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(timeReceiver, filter, RECEIVER_NOT_EXPORTED)
            else
                //noinspection UnspecifiedRegisterReceiverFlag
                registerReceiver(timeReceiver, filter)
        }

        // Shows the time at once instead of waiting up to a minute for the first tick.
        updateClock()
    }

    private fun unregisterStatusBarListeners() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        runCatching { unregisterReceiver(batteryReceiver) }
        runCatching { unregisterReceiver(timeReceiver) }
    }

    private fun updateClock() = with(binding.clockIndicator) {
        text = clockFormat.format(Date())
        visibility = View.VISIBLE
    }

    /**
     * Thresholds are lower bounds: 19 gives low, 20 and 39 give mid, 40 and 79 give high, and 80
     * or more gives full.
     */
    private fun batteryDrawableFor(pct: Int): Int = when {
        pct < 20 -> R.drawable.ic_battery_low
        pct < 40 -> R.drawable.ic_battery_mid
        pct < 80 -> R.drawable.ic_battery_high
        else     -> R.drawable.ic_battery_full
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult for the bluetooth and location
         * result.
         */
        const val REQUEST_PERMISSIONS = 100
    }
}
