/*
 * Keeps the username and app password in encrypted shared preferences under a MasterKey. Each is
 * mirrored in a StateFlow that is seeded from storage at construction. Each update writes storage
 * asynchronously through apply and sets the flow at once, so observers see the raw, untrimmed
 * value. credentials trims both fields and returns null unless both are non-blank.
 */
package com.dradania.app.store

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthStore(context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "dradania.auth",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * A missing entry starts as an empty string.
     */
    private val _username = MutableStateFlow(prefs.getString(USERNAME_KEY, "").orEmpty())
    private val _appPassword = MutableStateFlow(prefs.getString(PASSWORD_KEY, "").orEmpty())

    val username: StateFlow<String> = _username
    val appPassword: StateFlow<String> = _appPassword

    fun updateUsername(value: String) {
        prefs.edit().putString(USERNAME_KEY, value).apply()
        _username.value = value
    }

    fun updateAppPassword(value: String) {
        prefs.edit().putString(PASSWORD_KEY, value).apply()
        _appPassword.value = value
    }

    fun credentials(): AuthCredentials? {
        val trimmedUsername = _username.value.trim()
        val trimmedPassword = _appPassword.value.trim()
        // It is built from trimmed values, so the header carries no surrounding spaces; for
        // example, " ann " and " pw " yield ann:pw.
        val credentials = AuthCredentials(username = trimmedUsername, appPassword = trimmedPassword)
        return if (credentials.isValid) credentials else null
    }

    companion object {
        private const val USERNAME_KEY = "dradania.username"
        private const val PASSWORD_KEY = "dradania.appPassword"
    }
}
