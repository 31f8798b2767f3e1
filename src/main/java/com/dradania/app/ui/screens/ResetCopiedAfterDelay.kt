/*
 * Clears the copied flag 1600 ms after run starts, and cancelling it first leaves the flag set.
 */
package com.dradania.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ResetCopiedAfterDelay(private val copied: MutableState<Boolean>) {
    suspend fun run() {
        delay(1600)
        copied.value = false
    }
}
