/*
 * Checks how TaggedHolder.accept turns a tagged request into a binder call. A fake in-process
 * Binder records the transaction code and every value it reads back from the parcel, and each test
 * compares that list with the expected one. The credential reader checks the interface token,
 * takes back the callback object and reads the other fields in a fixed order, so a change in the
 * write order shows up as a mismatch. A service can also be set to reply with an exception, which
 * must come back out of accept.
 */
package unnamed

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.identitycredentials.GetCredentialRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayServicesTest {
    /** Stands in for the remote service: reads what arrives and may answer with an exception. */
    private class Service(val read: (Parcel) -> List<Any?>) : Binder() {
        var received = emptyList<Any?>()
        var failure: Exception? = null

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            received = listOf(code) + read(data)
            // Writing an exception into the reply makes the client rethrow it; otherwise the reply
            // is marked as carrying no exception.
            failure?.let { reply!!.writeException(it) } ?: reply!!.writeNoException()
            return true
        }
    }

    private val completion = object : CompletionSource {}

    private fun credentialService() = Service {
        it.enforceInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
        val callback = it.readStrongBinder() as CredentialCallback
        listOf(callback.kind, callback.completion, it.readInt(), it.readString(), it.readInt()) +
            listOf(it.readInt(), it.readInt(), it.readInt(), it.readBoolean(), it.readBoolean())
    }

    @Test
    fun credentialStateRequestIsSent() {
        val service = credentialService()
        TaggedHolder(25, CredentialStateRequest("clear")).accept(IdentityCredentialClient(service), completion)
        assertEquals(listOf(9, 0, completion, 1, "clear", 1, -1, -1, 0, true, false), service.received)
    }

    @Test
    fun eachKindSendsItsCodeAndRepliedErrorsReachTheCaller() {
        val service = credentialService()
        TaggedHolder(26, GetCredentialRequest("{}")).accept(IdentityCredentialClient(service), completion)
        // Tag 26 uses transaction 1 and callback kind 1, where tag 25 used 9 and 0; the rest of
        // the parcel matches.
        assertEquals(listOf(1, 1, completion, 1, "{}", 1, -1, -1, 0, true, false), service.received)
        val status = Service {
            it.enforceInterface("test.IStatusService")
            listOf((it.readStrongBinder() as StatusCallback).completion, it.readString())
        }
        val holder = TaggedHolder(3, "token")
        holder.accept(PlayServiceClient(status, "test.IStatusService"), completion)
        assertEquals(listOf(5, completion, "token"), status.received)
        status.failure = IllegalStateException("refused")
        val error = assertThrows(IllegalStateException::class.java) {
            holder.accept(PlayServiceClient(status, "test.IStatusService"), completion)
        }
        assertEquals("refused", error.message)
    }
}
