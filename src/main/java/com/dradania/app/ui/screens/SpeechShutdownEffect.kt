/*
 * Shuts down the speech manager when the DisposableEffect that returns this object is disposed.
 */
package com.dradania.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.dradania.app.services.SpeechManager

class SpeechShutdownEffect(private val speechManager: SpeechManager) : DisposableEffectResult {
    override fun dispose() {
        speechManager.shutdown()
    }
}
