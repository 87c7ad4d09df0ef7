package it.alsanor.qromo.stripe

import android.util.Log
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.ReaderUpdateListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Connects a Bluetooth reader at the given location. A software update the reader installs while
 * connecting reports its progress (0..1) to progressCallback.
 */
object StripeHelperBluetooth {

    fun connectBluetoothReader(reader: Reader, locationId: String, callback: (Reader?) -> Unit, progressCallback: (Float) -> Unit) {
        val config = ConnectionConfiguration.BluetoothConnectionConfiguration(locationId, ReaderUpdateListener { progress ->
            Log.d("StripeHelperBluetooth", "update progress: $progress")
            progressCallback.invoke(progress)
        })

        Terminal.getInstance().connectReader(reader, config, object : ReaderCallback {
            override fun onSuccess(reader: Reader) {
                Log.d("StripeHelperBluetooth", "connectReader onSuccess: ${reader.serialNumber}")
                callback.invoke(reader)
            }

            override fun onFailure(e: TerminalException) {
                Log.d("StripeHelperBluetooth", "connectReader onFailure: $e")
                callback.invoke(null)
            }
        })
    }
}
