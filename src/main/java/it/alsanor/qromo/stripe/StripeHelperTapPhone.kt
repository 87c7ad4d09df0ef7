package it.alsanor.qromo.stripe

import android.util.Log
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Connects the phone itself as a Tap to Pay reader at the given location.
 */
object StripeHelperTapPhone {

    fun connectTapPhoneReader(reader: Reader, locationId: String, callback: (Reader?) -> Unit) {
        val config = ConnectionConfiguration.TapToPayConnectionConfiguration(locationId)

        Terminal.getInstance().connectReader(reader, config, object : ReaderCallback {
            override fun onSuccess(reader: Reader) {
                Log.d("StripeHelperTapPhone", "connectReader onSuccess: ${reader.serialNumber}")
                callback.invoke(reader)
            }

            override fun onFailure(e: TerminalException) {
                Log.d("StripeHelperTapPhone", "connectReader onFailure: $e")
                callback.invoke(null)
            }
        })
    }
}
