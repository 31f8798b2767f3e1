/*
 * Suspending edit callable that stores the captured epochSeconds value under
 * OFFLINE_LAST_DOWNLOAD, replacing whatever the MutablePreferences held.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOfflineLastDownloadEdit(
    private val epochSeconds: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[SettingsStore.OFFLINE_LAST_DOWNLOAD] = epochSeconds
    }
}
