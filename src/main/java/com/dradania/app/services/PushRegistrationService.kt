package com.dradania.app.services

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the device token and its category choices to the site's push registration endpoint.
 * A failed request throws, so PushManager can record it in lastError.
 */
class PushRegistrationService(private val context: Context) {
    private val client = OkHttpClient()

    suspend fun register(token: String, platform: String, categories: List<Int>, categoriesAll: Boolean) {
        val payload = PushRegistrationPayload(
            token = token,
            platform = platform,
            environment = environment(),
            locale = Locale.getDefault().toLanguageTag(),
            appVersion = appVersion(),
            categories = categories,
            categoriesAll = categoriesAll,
        )
        post("register", Json.encodeToString(PushRegistrationPayload.serializer(), payload))
    }

    suspend fun updateSubscriptions(token: String, categories: List<Int>, categoriesAll: Boolean) {
        val payload = PushSubscriptionPayload(token, categories, categoriesAll)
        post("subscriptions", Json.encodeToString(PushSubscriptionPayload.serializer(), payload))
    }

    private suspend fun post(path: String, body: String) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(AppConfig.BASE_URL + "wp-json/dradania/v1/push/" + path)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            // Any status outside 2xx counts as a failure.
            if (!response.isSuccessful) {
                throw IOException("Enregistrement push refusé ($path) : HTTP ${response.code}")
            }
        }
    }

    private fun environment(): String =
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release"

    // Empty when the package has no versionName.
    private fun appVersion(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull()
            .orEmpty()
}
