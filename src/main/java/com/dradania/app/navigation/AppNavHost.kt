package com.dradania.app.navigation

import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dradania.app.ui.screens.CategoriesScreen
import com.dradania.app.ui.screens.CategoryPostsScreen
import com.dradania.app.ui.screens.ContactScreen
import com.dradania.app.ui.screens.FavoritesScreen
import com.dradania.app.ui.screens.HomeCustomizeScreen
import com.dradania.app.ui.screens.HomeScreen
import com.dradania.app.ui.screens.LiveFeedScreen
import com.dradania.app.ui.screens.NotificationCategoriesScreen
import com.dradania.app.ui.screens.PostDetailScreen
import com.dradania.app.ui.screens.SettingsScreen

/**
 * Every route of the app. The five tab routes come first; the rest are opened from a screen and
 * pop back to it.
 */
@Composable
fun AppNavHost(navController: NavHostController, paddingValues: PaddingValues) {
    val onPostClick: (Int) -> Unit = { id -> navController.navigate("post/$id") }
    // The name is encoded so slashes, spaces and ampersands survive the route; the nav host
    // decodes it again.
    val onCategoryClick: (Int, String) -> Unit = { id, name ->
        navController.navigate("category/$id/${Uri.encode(name)}")
    }
    val onNavigateBack: () -> Unit = { navController.popBackStack() }

    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            HomeScreen(paddingValues, onPostClick, onCategoryClick)
        }
        composable("live") {
            LiveFeedScreen(paddingValues, onPostClick)
        }
        composable("categories") {
            CategoriesScreen(paddingValues, onCategoryClick)
        }
        composable("favorites") {
            FavoritesScreen(paddingValues, onPostClick)
        }
        composable("settings") {
            SettingsScreen(
                paddingValues = paddingValues,
                onOpenHomeCustomize = { navController.navigate("home_customize") },
                onOpenNotificationCategories = { navController.navigate("notification_categories") },
                onOpenContact = { navController.navigate("contact") },
            )
        }
        composable(
            "category/{id}/{name}",
            arguments = listOf(
                navArgument("id") { type = NavType.IntType },
                navArgument("name") { type = NavType.StringType },
            ),
        ) { entry ->
            CategoryPostsScreen(
                categoryId = entry.arguments?.getInt("id") ?: 0,
                categoryName = entry.arguments?.getString("name") ?: "",
                paddingValues = paddingValues,
                onPostClick = onPostClick,
                onNavigateBack = onNavigateBack,
            )
        }
        composable(
            "post/{id}",
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            PostDetailScreen(
                postId = entry.arguments?.getInt("id") ?: 0,
                paddingValues = paddingValues,
                onNavigateBack = onNavigateBack,
            )
        }
        composable("home_customize") {
            HomeCustomizeScreen(paddingValues, onNavigateBack)
        }
        composable("notification_categories") {
            NotificationCategoriesScreen(paddingValues, onNavigateBack)
        }
        composable("contact") {
            ContactScreen(paddingValues, onNavigateBack)
        }
    }
}
