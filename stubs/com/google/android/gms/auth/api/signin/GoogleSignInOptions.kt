// Stand-in for Google Play services' GoogleSignInOptions: only the JSON parsing that this library calls.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject

/**
 * Keeps the parsed object as it is, where the Play services class reads its scopes and settings
 * out of it.
 */
class GoogleSignInOptions(@JvmField val json: JSONObject) {
    companion object {
        /** Parses stored options; throws JSONException on bad input. */
        @JvmStatic
        fun fromJson(json: String) = GoogleSignInOptions(JSONObject(json))
    }
}
