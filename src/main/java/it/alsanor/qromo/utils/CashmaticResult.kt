/*
 * An immutable outcome record holding a success flag, an integer code, an optional message and an
 * optional JSON payload.
 */
package it.alsanor.qromo.utils

import org.json.JSONObject

data class CashmaticResult(
    val isSuccess: Boolean,
    val code: Int,
    val message: String?,
    val data: JSONObject?
)
