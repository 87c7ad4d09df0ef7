/*
 * Application that, on process start, passes itself to the Stripe Terminal application delegate
 * and then installs activity lifecycle callbacks. The only callback that does anything locks each
 * newly created activity to a sensor-ignoring orientation on devices reporting manufacturer BBPOS.
 */
package it.alsanor.qromo

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.stripe.stripeterminal.TerminalApplicationDelegate

class QromoSun : Application() {

    override fun onCreate() {
        super.onCreate()
        TerminalApplicationDelegate.onCreate(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Checked for each activity as it is created; other devices keep whatever
                // orientation they would otherwise use.
                if (Build.MANUFACTURER == "BBPOS") {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
                }
            }

            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }
}
