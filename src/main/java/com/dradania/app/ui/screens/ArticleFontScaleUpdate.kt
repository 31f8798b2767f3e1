/*
 * Saves the given article font scale, widened from Float to Double, when run is awaited.
 */
package com.dradania.app.ui.screens

import com.dradania.app.AppContainer

class ArticleFontScaleUpdate(private val container: AppContainer, private val value: Float) {
    suspend fun run() {
        container.settingsStore.setArticleFontScale(value.toDouble())
    }
}
