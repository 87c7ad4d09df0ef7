/*
 * An immutable record pairing an integer value and a currency with an integer level.
 */
package it.alsanor.qromo.utils

data class FloatLevel(
    val value: Int,
    val currency: String,
    val level: Int
)
