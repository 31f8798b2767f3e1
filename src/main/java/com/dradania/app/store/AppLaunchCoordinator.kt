/*
 * Holds a one-way ready flag: markReady sets it true only once, and ensureReadyAfter sets it after
 * a delay, which puts a time limit on waiting.
 */
package com.dradania.app.store

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppLaunchCoordinator {
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady

    private var hasMarkedReady = false

    fun markReady() {
        if (hasMarkedReady) return
        hasMarkedReady = true
        _isReady.value = true
    }

    suspend fun ensureReadyAfter(seconds: Double) {
        // Negative seconds clamp to zero; for example, 1.5 gives 1500 ms.
        val delayMillis = (seconds * 1_000).toLong().coerceAtLeast(0L)
        delay(delayMillis)
        markReady()
    }
}
