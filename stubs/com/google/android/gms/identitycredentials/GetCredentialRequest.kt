// Stand-in for Google Play services' GetCredentialRequest: a Parcelable request that writes its field.
package com.google.android.gms.identitycredentials

import android.os.Parcel
import android.os.Parcelable

class GetCredentialRequest(@JvmField val requestJson: String) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes one bare string, not the SafeParcelable header and fields that the Play services
     * request writes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestJson)
    }
}
