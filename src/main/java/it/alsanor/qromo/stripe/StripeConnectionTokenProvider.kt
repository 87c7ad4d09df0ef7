/*
 * Supplies the Stripe Terminal SDK with connection tokens by asking API for one, and reports a
 * null token or a thrown exception to the SDK as a ConnectionTokenException.
 */
package it.alsanor.qromo.stripe

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import it.alsanor.qromo.utils.API

class StripeConnectionTokenProvider : ConnectionTokenProvider {

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        try {

            // Exceptions thrown while this call runs land in the catch below; a null token handed
            // to the lambda is the other way a failure reaches the SDK.
            API.getInstance().getStripeConnectionToken({ token ->
                if (token != null) {
                    callback.onSuccess(token)
                } else {
                    callback.onFailure(ConnectionTokenException("Failed to fetch connection token"))
                }
            })

        } catch (e: Exception) {
            callback.onFailure(ConnectionTokenException("Failed to fetch connection token", e))
        }
    }
}
