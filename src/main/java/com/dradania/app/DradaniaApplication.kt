/*
 * Holds the one AppContainer, built in onCreate before any activity reads it.
 */
package com.dradania.app

import android.app.Application

class DradaniaApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
