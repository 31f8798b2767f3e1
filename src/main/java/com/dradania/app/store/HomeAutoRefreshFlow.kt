/*
 * Presents a Preferences flow as a Boolean flow, subscribing upstream through a fresh
 * HomeAutoRefreshCollector on every collect call.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomeAutoRefreshFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HomeAutoRefreshCollector(collector))
    }
}
