/*
 * Checks that TaggedHolder.getInstance wraps the shared SignInStore, which is built from
 * preferences that already hold a saved default account, and that clearing through the holder
 * empties those preferences.
 */
package unnamed

import android.content.Context
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInStoreTest {
    @Before
    fun forgetTheSharedInstances() {
        TaggedHolder.instance = null
        // The store's singleton is a private static field, so it is reset by reflection; otherwise
        // a store built in an earlier test would keep its old preferences.
        SignInStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun saveAccount(options: String): Context {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
            .putString("defaultGoogleSignInAccount", "42").putString("googleSignInOptions:42", options).commit()
        return context
    }

    @Test
    fun sharedHolderReadsAndClearsTheStore() {
        val context = saveAccount("{\"scopes\":[\"email\"]}")
        val holder = TaggedHolder.getInstance(context)
        assertSame(holder, TaggedHolder.getInstance(context))
        val store = holder.payload as SignInStore
        assertSame(store, SignInStore.getInstance(context))
        assertEquals("{\"scopes\":[\"email\"]}", store.getValue(SignInStore.keyOf("googleSignInOptions", "42")))
        holder.clearStore()
        assertTrue(store.preferences.all.isEmpty())
        assertNull(store.getValue("defaultGoogleSignInAccount"))
    }

    @Test
    fun unreadableOptionsAreIgnored() {
        // Options that are not valid JSON must not stop the holder from being created.
        assertNotNull(TaggedHolder.getInstance(saveAccount("{not json")))
    }
}
