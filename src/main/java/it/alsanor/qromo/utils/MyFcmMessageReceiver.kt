package it.alsanor.qromo.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import it.alsanor.qromo.jsfunctions.SoundFunctions

/**
 * Registered by TabActivity for MY_FCM_MESSAGE_RECEIVED, so a push message that arrives while the
 * app is open plays the new-order sound.
 */
class MyFcmMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("MyFcmMessageReceiver", "onReceive: ${intent.action}")
        SoundFunctions(context).playNewOrder()
    }
}
