/*
 * Maps each Preferences snapshot it receives to the speech rate, emitting 0.5 downstream whenever
 * SPEECH_RATE is missing.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SpeechRateCollector(
    private val collector: FlowCollector<Double>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.SPEECH_RATE] ?: 0.5)
    }
}
