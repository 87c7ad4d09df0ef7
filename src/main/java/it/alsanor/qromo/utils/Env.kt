/*
 * Loads dotenv settings from a file named env in /assets, only when first accessed.
 */
package it.alsanor.qromo.utils

import io.github.cdimascio.dotenv.Dotenv
import io.github.cdimascio.dotenv.dotenv

object Env {
    val dotenv: Dotenv by lazy {
        dotenv {
            directory = "/assets"
            filename = "env"
        }
    }
}
