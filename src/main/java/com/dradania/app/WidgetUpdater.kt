package com.dradania.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/** Asks the app's home-screen widgets, if any are installed, to redraw. */
class WidgetUpdater(private val context: Context) {

    fun updateAll() {
        val manager = AppWidgetManager.getInstance(context) ?: return
        for (info in manager.getInstalledProvidersForPackage(context.packageName, null)) {
            val ids = manager.getAppWidgetIds(info.provider)
            // A provider with no widget placed has nothing to update.
            if (ids.isEmpty()) continue
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        }
    }
}
