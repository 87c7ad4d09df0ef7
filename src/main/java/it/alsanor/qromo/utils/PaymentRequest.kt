package it.alsanor.qromo.utils

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Represents a payment request extracted from an intent.
 */
data class PaymentRequest(
    val isValid: Boolean,
    val amount: Int?,
    val description: String?,
    val error: String?,
    val errorId: Int?
) {
    companion object {
        private const val TAG = "PaymentRequest"

        /**
         * Creates a PaymentRequest from an intent, extracting amount and description.
         *
         * @param intent The intent containing payment information
         * @param context Context of the caller
         * @return PaymentRequest with extracted data or error
         */
        fun fromIntent(intent: Intent, context: Context): PaymentRequest {
            // The -1 default makes a missing "amount" extra fail the > 0 check, the same as zero
            // or a negative amount.
            val amount = intent.getIntExtra("amount", -1)
            // The description may be null and is never validated.
            val desc = intent.getStringExtra("desc")

            Log.d(TAG, "fromIntent: amount=$amount, desc=$desc")

            // Invalid requests still carry the raw amount and description, with errorId 2 marking
            // a bad amount. Valid requests have a null error and a null errorId.
            return if (amount <= 0) {
                val errorMsg = "Invalid amount: $amount (must be > 0)"
                Log.e(TAG, errorMsg)
                PaymentRequest(
                    isValid = false,
                    amount = amount,
                    description = desc,
                    error = errorMsg,
                    errorId = 2
                )
            } else {
                Log.d(TAG, "Valid request: amount=$amount, desc=$desc")
                PaymentRequest(
                    isValid = true,
                    amount = amount,
                    description = desc,
                    error = null,
                    errorId = null
                )
            }
        }
    }
}
