package io.sentry

/** The app's own throw helpers. */
object c {
    @JvmStatic
    fun g(): Nothing = throw IllegalStateException()

    @JvmStatic
    fun h(message: String?): Nothing = throw IllegalStateException(message)
}
