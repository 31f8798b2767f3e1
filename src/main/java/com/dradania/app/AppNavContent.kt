/*
 * Returns a composable lambda that takes padding values and renders AppNavHost with the given
 * navigation controller.
 */
package com.dradania.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dradania.app.navigation.AppNavHost

/**
 * The padding reaches AppNavHost only when the caller invokes the returned lambda, not when
 * AppNavContent itself runs.
 */
@Composable
fun AppNavContent(navController: NavHostController): @Composable ((PaddingValues) -> Unit) = { paddingValues ->
    AppNavHost(navController, paddingValues)
}
