/*
 * Suspending edit callable that stores the captured Int under OFFLINE_DOWNLOAD_COUNT, replacing
 * any earlier value in the MutablePreferences.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOfflineDownloadCountEdit(
    private val value: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[SettingsStore.OFFLINE_DOWNLOAD_COUNT] = value
    }
}
