/*
 * Suspending edit callable that writes the captured Double under SPEECH_RATE, overwriting any
 * prior value.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSpeechRateEdit(
    private val value: Double,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[SettingsStore.SPEECH_RATE] = value
    }
}
