package it.alsanor.qromo.stripe

import android.util.Log
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Connects the S700 (handoff) reader the app runs on; it needs no location.
 */
object StripeHelperS700 {

    fun connectS700Reader(reader: Reader, callback: (Reader?) -> Unit) {
        val config = ConnectionConfiguration.HandoffConnectionConfiguration()

        Terminal.getInstance().connectReader(reader, config, object : ReaderCallback {
            override fun onSuccess(reader: Reader) {
                Log.d("StripeHelperS700", "connectReader onSuccess: ${reader.serialNumber}")
                callback.invoke(reader)
            }

            override fun onFailure(e: TerminalException) {
                Log.d("StripeHelperS700", "connectReader onFailure: $e")
                callback.invoke(null)
            }
        })
    }
}
