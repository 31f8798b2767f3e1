/*
 * Tracks notification permission, the Firebase push token and the last error as observable flows,
 * and registers the token with the backend. A permission check leads to a Firebase token fetch,
 * which feeds updateDeviceToken. That method saves the token to its own DataStore, publishes it,
 * then registers it together with the current subscription snapshot from SettingsStore.
 * Subscription changes are sent only once a token is known. Registration and fetch failures are
 * stored in lastError rather than thrown to callers.
 */
package com.dradania.app.store

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.firebase.messaging.FirebaseMessaging
import com.dradania.app.services.PushRegistrationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds only the device token, in its own preferences file apart from other settings.
 */
private val Context.pushDataStore: DataStore<Preferences> by preferencesDataStore(name = "dradania.push")

class PushManager(
    private val context: Context,
    private val registrationService: PushRegistrationService,
    private val settingsStore: SettingsStore,
) {
    // SupervisorJob keeps one failed launch from cancelling the other background jobs.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _authorizationStatus = MutableStateFlow(NotificationStatus.NOT_DETERMINED)
    val authorizationStatus: StateFlow<NotificationStatus> = _authorizationStatus

    private val _deviceToken = MutableStateFlow<String?>(null)
    val deviceToken: StateFlow<String?> = _deviceToken

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    init {
        scope.launch {
            // Loads the token saved by an earlier run, so subscription updates can be sent before
            // Firebase answers. A token that arrived meanwhile is newer and stays.
            val storedToken = context.pushDataStore.data.first()[TOKEN_KEY]
            _deviceToken.compareAndSet(null, storedToken)
        }
        // Runs synchronously in the constructor, so a granted permission starts a token fetch
        // right away.
        refreshAuthorizationStatus()
    }

    fun refreshAuthorizationStatus() {
        // Below API 33 no runtime notification permission exists, so posting counts as granted.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        // A missing permission yields NOT_DETERMINED, never DENIED, so calling this again
        // overwrites an earlier markDenied.
        _authorizationStatus.value = if (hasPermission) NotificationStatus.AUTHORIZED else NotificationStatus.NOT_DETERMINED
        if (hasPermission) {
            fetchAndStoreToken()
        }
    }

    fun markDenied() {
        _authorizationStatus.value = NotificationStatus.DENIED
    }

    fun updateDeviceToken(token: String) {
        // Skips an unchanged token, so repeated Firebase callbacks do not trigger another
        // registration.
        if (_deviceToken.value == token) return
        scope.launch {
            // Saves the token before publishing it, so the init load can pick it up on the next
            // launch.
            context.pushDataStore.edit { it[TOKEN_KEY] = token }
            _deviceToken.value = token
            registerToken(token)
        }
    }

    fun updateError(message: String?) {
        _lastError.value = message
    }

    fun updateSubscriptions(selectedIds: Set<Int>, allEnabled: Boolean) {
        // Without a token the change is dropped, not queued, and is not resent later.
        val token = _deviceToken.value ?: return
        scope.launch {
            runCatching { registrationService.updateSubscriptions(token, selectedIds.sorted(), allEnabled) }
                .onFailure { _lastError.value = it.localizedMessage }
        }
    }

    private suspend fun registerToken(token: String) {
        // Reads the current preferences, so a newly registered token starts with the user's saved
        // choices.
        val (allEnabled, selectedIds) = settingsStore.pushPreferencesSnapshot()
        runCatching {
            // Both calls share one runCatching, so if register throws, the subscription update is
            // skipped.
            registrationService.register(token, "android", selectedIds.sorted(), allEnabled)
            registrationService.updateSubscriptions(token, selectedIds.sorted(), allEnabled)
        }.onFailure {
            _lastError.value = it.localizedMessage
        }
    }

    fun fetchAndStoreToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                _lastError.value = task.exception?.localizedMessage
                return@addOnCompleteListener
            }
            // A successful task with a null result is ignored without setting an error.
            val token = task.result ?: return@addOnCompleteListener
            updateDeviceToken(token)
        }
    }

    companion object {
        private val TOKEN_KEY = stringPreferencesKey("device_token")
    }
}
