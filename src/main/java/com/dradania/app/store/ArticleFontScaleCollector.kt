/*
 * Maps each Preferences snapshot it receives to the article font scale, emitting 1.0 downstream
 * whenever ARTICLE_FONT_SCALE is absent.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ArticleFontScaleCollector(
    private val collector: FlowCollector<Double>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.ARTICLE_FONT_SCALE] ?: 1.0)
    }
}
