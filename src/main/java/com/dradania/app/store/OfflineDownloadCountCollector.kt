/*
 * Maps each Preferences snapshot it receives to the offline download count, emitting 100
 * downstream whenever OFFLINE_DOWNLOAD_COUNT is absent.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineDownloadCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.OFFLINE_DOWNLOAD_COUNT] ?: 100)
    }
}
