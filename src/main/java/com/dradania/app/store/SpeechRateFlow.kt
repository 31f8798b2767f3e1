/*
 * Presents a Preferences flow as a Double flow of speech rates, subscribing upstream through a new
 * SpeechRateCollector on every collect call.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpeechRateFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(SpeechRateCollector(collector))
    }
}
