/*
 * Provides small helpers. rethrow and failWith always throw (failWith appends the value to its
 * message), and logError forwards to Android's Log.e.
 */
package unnamed

import android.util.Log

object Checks {
    @JvmStatic
    fun rethrow(message: String?, cause: Throwable?): Nothing = throw RuntimeException(message, cause)
}

object Failures {
    @JvmStatic
    fun failWith(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}

object LogUtil {
    @JvmStatic
    fun logError(tag: String, message: String, error: Throwable?) {
        Log.e(tag, message, error)
    }
}
