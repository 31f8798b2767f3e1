/*
 * Saves whether the home screen refreshes automatically, when run is awaited.
 */
package com.dradania.app.ui.screens

import com.dradania.app.AppContainer

class HomeAutoRefreshUpdate(private val container: AppContainer, private val value: Boolean) {
    suspend fun run() {
        container.settingsStore.setHomeAutoRefreshEnabled(value)
    }
}
