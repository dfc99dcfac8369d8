/*
 * Calls a bound service over Binder. A client wraps an IBinder in a proxy, and the proxy starts
 * each Parcel with its interface token. Callers then write arguments with ParcelWriter and
 * ParcelHelper, and sendTransaction delivers the call and rethrows any remote exception. Callback
 * binders carry a CompletionSource so the service's answer can complete the caller's task. The
 * Parcelable types write their fields in a fixed order, which the receiving side must read back
 * the same way.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

/** The caller's task source. */
interface CompletionSource

/**
 * Each getService call builds a new proxy over the same binder; the proxy holds nothing beyond the
 * binder and its descriptor.
 */
class IdentityCredentialClient(private val remote: IBinder) {
    /** The connected service. */
    fun getService(): Any = IdentityCredentialServiceProxy(remote)
}

class PlayServiceClient(private val remote: IBinder, private val descriptor: String) {
    /** The connected service. */
    fun getService(): Any = PlayServiceProxy(remote, descriptor)
}

open class BinderProxyBase(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainParcel(): Parcel {
        val parcel = Parcel.obtain()
        // The token must come first, because the receiving stub checks it before reading any
        // argument; a mismatched descriptor makes the call fail there.
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    /** Sends the parcel, rethrows an exception that the reply carries and recycles both parcels. */
    fun sendTransaction(parcel: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            // Flags 0 make a blocking two-way call, so the calling thread waits for the reply.
            remote.transact(code, parcel, reply, 0)
            // Throws if the service wrote an exception header, so a remote failure surfaces here
            // as the matching local exception, such as SecurityException.
            reply.readException()
        } finally {
            // Both parcels are recycled even when the call throws, so callers must not touch
            // parcel after sendTransaction returns.
            parcel.recycle()
            reply.recycle()
        }
    }
}

class PlayServiceProxy(remote: IBinder, descriptor: String) : BinderProxyBase(remote, descriptor)

class IdentityCredentialServiceProxy(remote: IBinder) :
    BinderProxyBase(remote, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService") {
    fun transact(parcel: Parcel, code: Int) {
        sendTransaction(parcel, code)
    }
}

/** The binder that the service calls back with its result. */
class CredentialCallback(@JvmField val kind: Int, @JvmField val completion: CompletionSource) : Binder()

class StatusCallback(@JvmField val completion: CompletionSource) : Binder(), IInterface {
    /**
     * Returns itself, so ParcelHelper.writeStrongInterface sends this very object as the callback
     * binder.
     */
    override fun asBinder(): IBinder = this
}

class RequestMetadata(
    @JvmField val first: Int,
    @JvmField val second: Int,
    @JvmField val third: Int,
    @JvmField val flag: Boolean
) : Parcelable {
    /**
     * 0 means no file descriptors are among the written contents.
     */
    override fun describeContents() = 0

    /**
     * Written as three ints and then a boolean; Parcel.writeBoolean needs API level 29 or higher.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(first)
        dest.writeInt(second)
        dest.writeInt(third)
        dest.writeBoolean(flag)
    }
}

class CallOptions(@JvmField val metadata: RequestMetadata, @JvmField var enabled: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The metadata is written inline, without the 1/0 presence marker that ParcelWriter adds,
        // followed by enabled.
        metadata.writeToParcel(dest, flags)
        dest.writeBoolean(enabled)
    }
}

class CredentialStateRequest(@JvmField val requestType: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestType)
    }
}

object ParcelWriter {
    /** Writes 1 and then the value, or 0 for null. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        // The marker tells the reader whether a value follows. For example, null writes just int
        // 0, while a RequestMetadata writes int 1, its three ints and then its boolean.
        if (value == null) {
            parcel.writeInt(0)
            return
        }
        parcel.writeInt(1)
        value.writeToParcel(parcel, 0)
    }
}

object ParcelHelper {
    @JvmStatic
    fun writeStrongInterface(parcel: Parcel, value: IInterface?) {
        // A null interface writes a null binder, which the reader gets back as null.
        parcel.writeStrongBinder(value?.asBinder())
    }
}
