package com.dradania.app.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per file name; renaming detaches stored settings.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "dradania.settings")

/**
 * App settings in DataStore. The per-category Home flags are read while composing, so they live in
 * plain SharedPreferences, which answer without suspending.
 */
class SettingsStore(context: Context) {
    private val dataStore = context.settingsDataStore
    private val categoryFlags = context.getSharedPreferences("dradania.category_flags", Context.MODE_PRIVATE)

    val homeAutoRefreshEnabled: Flow<Boolean> = HomeAutoRefreshFlow(dataStore.data)
    val homeUseCustom: Flow<Boolean> = dataStore.data.map { it[HOME_USE_CUSTOM] ?: false }
    val homeCategoryOrder: Flow<List<Int>> = dataStore.data.map { decodeOrder(it[HOME_CATEGORY_ORDER]) }
    // Unset means all categories; only a stored false turns that off.
    val pushCategoriesAll: Flow<Boolean> = dataStore.data.map { it[PUSH_CATEGORIES_ALL] ?: true }
    val pushCategoryIds: Flow<Set<Int>> = dataStore.data.map { decodeIds(it[PUSH_CATEGORY_IDS]) }
    val articleFontScale: Flow<Double> = ArticleFontScaleFlow(dataStore.data)
    val speechRate: Flow<Double> = SpeechRateFlow(dataStore.data)
    val offlineDownloadCount: Flow<Int> = OfflineDownloadCountFlow(dataStore.data)
    /** Epoch seconds of the last offline download; null before the first one. */
    val offlineLastDownload: Flow<Long?> = dataStore.data.map { it[OFFLINE_LAST_DOWNLOAD] }

    suspend fun setHomeAutoRefreshEnabled(value: Boolean) {
        dataStore.edit { it[HOME_AUTO_REFRESH] = value }
    }

    suspend fun setHomeUseCustom(value: Boolean) {
        dataStore.edit { it[HOME_USE_CUSTOM] = value }
    }

    /** Kept as "3,5,7", since the order matters. */
    suspend fun setHomeCategoryOrder(ids: List<Int>) {
        dataStore.edit { it[HOME_CATEGORY_ORDER] = ids.joinToString(",") }
    }

    suspend fun setCurrentCategoryId(id: Int) {
        dataStore.edit { it[CURRENT_CATEGORY_ID] = id }
    }

    suspend fun setPushCategoriesAll(value: Boolean) {
        dataStore.edit(SetPushCategoriesAllEdit(value))
    }

    suspend fun setPushCategoryIds(ids: Set<Int>) {
        dataStore.edit { it[PUSH_CATEGORY_IDS] = ids.map { id -> id.toString() }.toSet() }
    }

    suspend fun setArticleFontScale(value: Double) {
        dataStore.edit { it[ARTICLE_FONT_SCALE] = value }
    }

    suspend fun setSpeechRate(value: Double) {
        dataStore.edit(SetSpeechRateEdit(value))
    }

    suspend fun setOfflineDownloadCount(value: Int) {
        dataStore.edit(SetOfflineDownloadCountEdit(value))
    }

    suspend fun setOfflineLastDownload(epochSeconds: Long) {
        dataStore.edit(SetOfflineLastDownloadEdit(epochSeconds))
    }

    /** (allEnabled, selectedIds), both from one read. */
    suspend fun pushPreferencesSnapshot(): Pair<Boolean, Set<Int>> {
        val prefs = dataStore.data.first()
        return (prefs[PUSH_CATEGORIES_ALL] ?: true) to decodeIds(prefs[PUSH_CATEGORY_IDS])
    }

    fun isCategoryWidgetEnabled(id: Int): Boolean = categoryFlags.getBoolean("widget_$id", false)

    fun isCategoryPinned(id: Int): Boolean = categoryFlags.getBoolean("pinned_$id", false)

    fun isCategoryMuted(id: Int): Boolean = categoryFlags.getBoolean("muted_$id", false)

    fun setCategoryWidgetEnabled(id: Int, value: Boolean) {
        categoryFlags.edit().putBoolean("widget_$id", value).apply()
    }

    fun setCategoryPinned(id: Int, value: Boolean) {
        categoryFlags.edit().putBoolean("pinned_$id", value).apply()
    }

    fun setCategoryMuted(id: Int, value: Boolean) {
        categoryFlags.edit().putBoolean("muted_$id", value).apply()
    }

    private fun decodeOrder(stored: String?): List<Int> =
        stored.orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }

    private fun decodeIds(stored: Set<String>?): Set<Int> =
        stored.orEmpty().mapNotNull { it.toIntOrNull() }.toSet()

    companion object {
        val ARTICLE_FONT_SCALE = doublePreferencesKey("article_font_scale")
        val HOME_AUTO_REFRESH = booleanPreferencesKey("home_auto_refresh")
        val OFFLINE_DOWNLOAD_COUNT = intPreferencesKey("offline_download_count")
        val OFFLINE_LAST_DOWNLOAD = longPreferencesKey("offline_last_download")
        val PUSH_CATEGORIES_ALL = booleanPreferencesKey("push_categories_all")
        val SPEECH_RATE = doublePreferencesKey("speech_rate")
        private val HOME_USE_CUSTOM = booleanPreferencesKey("home_use_custom")
        private val HOME_CATEGORY_ORDER = stringPreferencesKey("home_category_order")
        private val PUSH_CATEGORY_IDS = stringSetPreferencesKey("push_category_ids")
        private val CURRENT_CATEGORY_ID = intPreferencesKey("current_category_id")
    }
}
