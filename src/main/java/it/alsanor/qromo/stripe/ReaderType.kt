/*
 * Names the three reader kinds that StripeHelper maps devices onto and discovers.
 */
package it.alsanor.qromo.stripe

enum class ReaderType {
    TAP_ON_PHONE,
    S700,
    BLUETOOTH
}
