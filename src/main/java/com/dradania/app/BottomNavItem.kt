package com.dradania.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tab of the bottom bar: its label, the route it opens and its icon.
 */
data class BottomNavItem(
    val label: String,
    val route: String,
    val icon: ImageVector
)
