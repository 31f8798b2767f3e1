/*
 * Username and app password pair that is valid when neither is blank and that forms an HTTP Basic
 * header value.
 */
package com.dradania.app.store

import android.util.Base64

data class AuthCredentials(
    val username: String,
    val appPassword: String,
) {
    val isValid: Boolean
        get() = username.trim().isNotEmpty() && appPassword.trim().isNotEmpty()

    val basicAuthHeader: String
        get() {
            val raw = "$username:$appPassword".toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps the header on one line.
            val encoded = Base64.encodeToString(raw, Base64.NO_WRAP)
            return "Basic $encoded"
        }
}
