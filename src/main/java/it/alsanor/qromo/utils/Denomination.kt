/*
 * An immutable value record holding an integer value, a currency, an integer level and a type
 * string.
 */
package it.alsanor.qromo.utils

data class Denomination(
    val value: Int,
    val currency: String,
    val level: Int,
    val type: String
)
