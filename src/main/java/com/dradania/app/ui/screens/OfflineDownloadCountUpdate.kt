/*
 * Saves how many of the latest posts an offline download should fetch.
 */
package com.dradania.app.ui.screens

import com.dradania.app.AppContainer

class OfflineDownloadCountUpdate(private val container: AppContainer, private val value: Int) {
    suspend fun run() {
        container.settingsStore.setOfflineDownloadCount(value)
    }
}
