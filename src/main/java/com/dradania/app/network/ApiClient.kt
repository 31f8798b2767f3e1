package com.dradania.app.network

import android.content.Context
import com.dradania.app.services.AppConfig
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit client for the site's REST API. Responses are cached on disk in
 * cacheDir/http-cache, the directory OfflineCacheInfo measures.
 */
class ApiClient(context: Context) {
    // Unknown keys are skipped, since WordPress sends far more fields than the models hold.
    private val json = Json { ignoreUnknownKeys = true }

    private val okHttpClient = OkHttpClient.Builder()
        .cache(Cache(File(context.cacheDir, "http-cache"), 20L * 1024 * 1024))
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(AppConfig.BASE_URL + "wp-json/wp/v2/")
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)
}
