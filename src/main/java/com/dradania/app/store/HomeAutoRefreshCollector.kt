/*
 * Maps each Preferences snapshot it receives to the home auto-refresh flag, emitting true
 * downstream whenever HOME_AUTO_REFRESH is unset.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HomeAutoRefreshCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.HOME_AUTO_REFRESH] ?: true)
    }
}
