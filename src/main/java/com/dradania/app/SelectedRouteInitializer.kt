package com.dradania.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial state for the selected route
fun selectedRouteInitializer(): () -> MutableState<String> {
    // Every invocation builds a new state holder, so separate callers never share one.
    return {
        mutableStateOf("home")
    }
}
