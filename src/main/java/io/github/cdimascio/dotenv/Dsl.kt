/*
 * Runs the caller's block on a fresh Configuration, copies directory, filename and the three
 * enabled flags onto a Dotenv builder, then loads it.
 */
package io.github.cdimascio.dotenv

fun dotenv(block: Configuration.() -> Unit = {}): Dotenv {
    val config = Configuration().apply(block)
    return Dotenv.configure().apply {
        directory(config.directory)
        filename(config.filename)
        if (config.ignoreIfMalformed) ignoreIfMalformed()
        if (config.ignoreIfMissing) ignoreIfMissing()
        if (config.systemProperties) systemProperties()
    }.load()
}
