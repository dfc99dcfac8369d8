/*
 * Reads saved sign-in values from a private SharedPreferences file through one process-wide
 * instance. loadSavedAccount first looks up the default account id, then reads the entry stored
 * under that id's key. Every read takes the shared lock.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import java.util.concurrent.locks.ReentrantLock

/** The process's one store of sign-in values, over the application's SharedPreferences. */
class SignInStore private constructor(context: Context) {
    @JvmField
    val preferences: SharedPreferences =
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    @JvmField
    val lock = ReentrantLock()

    /**
     * Holding the lock around each read keeps reads in step with any code that takes the same lock
     * to write.
     */
    fun getValue(key: String): String? {
        lock.lock()
        try {
            return preferences.getString(key, null)
        } finally {
            lock.unlock()
        }
    }

    fun loadSavedAccount(): String? {
        val accountId = getValue("defaultGoogleSignInAccount")
        // For example, a default id of a1 leads to the value stored under googleSignInAccount:a1;
        // a missing or empty id gives null without a second read.
        return if (TextUtils.isEmpty(accountId)) null else getValue(keyOf("googleSignInAccount", accountId))
    }

    companion object {
        private var instance: SignInStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SignInStore {
            // Synchronized, so two concurrent first calls cannot build two instances. The
            // application context is kept instead of the caller's, so an Activity is never
            // retained by the singleton.
            return instance ?: SignInStore(context.applicationContext).also { instance = it }
        }

        /**
         * A null id is rendered as the text null, giving for example prefix:null.
         */
        @JvmStatic
        fun keyOf(prefix: String, id: String?): String = "$prefix:$id"
    }
}
