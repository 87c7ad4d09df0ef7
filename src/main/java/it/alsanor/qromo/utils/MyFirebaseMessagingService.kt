package it.alsanor.qromo.utils

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Forwards every push message to this app's MyFcmMessageReceiver as MY_FCM_MESSAGE_RECEIVED.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("MyFirebaseMessagingService", "onMessageReceived from ${message.from}")
        sendBroadcast(Intent("MY_FCM_MESSAGE_RECEIVED").setPackage(packageName))
    }

    override fun onNewToken(token: String) {
        Log.d("MyFirebaseMessagingService", "onNewToken")
    }
}
