/*
 * Presents a Preferences flow as an Int flow; each collect call subscribes upstream anew through
 * OfflineDownloadCountCollector, and the class keeps nothing between collections.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineDownloadCountFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(OfflineDownloadCountCollector(collector))
    }
}
