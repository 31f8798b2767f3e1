package com.dradania.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dradania.app.utils.LocalAppContainer

private val bottomNavItems = listOf(
    BottomNavItem("Accueil", "home", Icons.Filled.Home),
    BottomNavItem("Direct", "live", Icons.Filled.LiveTv),
    BottomNavItem("Catégories", "categories", Icons.Filled.Category),
    BottomNavItem("Favoris", "favorites", Icons.Filled.Bookmark),
    BottomNavItem("Réglages", "settings", Icons.Filled.Settings),
)

/**
 * The app shell: provides the container to every screen, draws the bottom bar and hosts the
 * navigation graph.
 */
@Composable
fun DradaniaApp(container: AppContainer) {
    CompositionLocalProvider(LocalAppContainer provides container) {
        val navController = rememberNavController()
        val selectedRoute = remember(calculation = selectedRouteInitializer())
        val backStackEntry by navController.currentBackStackEntryAsState()

        // Back presses and in-screen navigation change the route too; only tab routes move the
        // selection, so a post or category screen keeps the tab it was opened from.
        LaunchedEffect(backStackEntry) {
            val route = backStackEntry?.destination?.route
            if (route != null && bottomNavItems.any { it.route == route }) {
                selectedRoute.value = route
            }
        }

        Scaffold(
            bottomBar = {
                NavigationBar {
                    bottomNavItems.forEach { item ->
                        NavigationBarItem(
                            selected = selectedRoute.value == item.route,
                            onClick = {
                                selectedRoute.value = item.route
                                navController.navigate(item.route) {
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
            content = AppNavContent(navController),
        )
    }
}
