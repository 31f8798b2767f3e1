/*
 * Downloads the latest posts for offline use and reports through Compose state. It raises the
 * downloading flag and clears the status first, then fetches as many posts as downloadCountState
 * holds. Success stores the download time and shows the count, and failure shows the error text.
 */
package com.dradania.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradania.app.AppContainer
import java.time.Instant

class OfflineDownloadTask(
    private val container: AppContainer,
    private val isDownloadingState: MutableState<Boolean>,
    private val statusState: MutableState<String?>,
    private val downloadCountState: State<Int>,
    private val context: Context,
    private val cacheSizeState: MutableState<String>,
) {
    suspend fun run() {
        isDownloadingState.value = true
        statusState.value = null
        runCatching {
            container.offlineDownloadService.downloadLatestPosts(downloadCountState.value)
        }.onSuccess { count ->
            container.settingsStore.setOfflineLastDownload(Instant.now().epochSecond)
            statusState.value = "Telecharge $count articles (images incluses)."
        }.onFailure {
            statusState.value = it.localizedMessage
        }
        // This runs after both success and failure, and before the downloading flag is cleared.
        refreshOfflineCacheSize(context, cacheSizeState)
        isDownloadingState.value = false
    }
}
