/*
 * Wraps an Android TextToSpeech engine that is set to French once onInit reports success. Until
 * then, or after a failed init, speak does nothing. Each speak stops current output and flushes
 * the queue before it starts. Progress callbacks may arrive off the main thread, so they are
 * posted through a main-looper handler before they change the Compose state that isSpeaking reads.
 * shutdown releases the engine.
 */
package com.dradania.app.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

class SpeechManager(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context, this)
    private var isReady = false
    private val isSpeakingState = mutableStateOf(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    val isSpeaking: Boolean
        get() = isSpeakingState.value

    private fun setSpeaking(status: Boolean) {
        isSpeakingState.value = status
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Locale.FRANCE
            isReady = true
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    mainHandler.post { setSpeaking(true) }
                }

                override fun onDone(utteranceId: String?) {
                    mainHandler.post { setSpeaking(false) }
                }

                override fun onError(utteranceId: String?) {
                    mainHandler.post { setSpeaking(false) }
                }
            })
        }
    }

    fun speak(text: String, rate: Float) {
        if (!isReady) return
        tts.stop()
        tts.setSpeechRate(rate)
        // Every call uses the same fixed utterance id, and the callbacks ignore it.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "dradania")
    }

    fun stop() {
        tts.stop()
        // This is set directly because the listener handles only start, done and error, not stop.
        setSpeaking(false)
    }

    fun shutdown() {
        tts.shutdown()
    }
}
