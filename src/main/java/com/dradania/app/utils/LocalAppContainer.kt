package com.dradania.app.utils

import androidx.compose.runtime.staticCompositionLocalOf
import com.dradania.app.AppContainer

/** The app's container, provided once at the root of the composition. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("No AppContainer") }
