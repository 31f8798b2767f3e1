/*
 * Presents a Preferences flow as a Double flow by collecting upstream through an
 * ArticleFontScaleCollector that wraps the caller's collector, once per collect call.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ArticleFontScaleFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(ArticleFontScaleCollector(collector))
    }
}
