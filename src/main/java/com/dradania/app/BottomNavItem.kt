package com.dradania.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only BottomNavItem.kt can create these.
 */
private data class BottomNavItem(
    val label: String,
    val route: String,
    val icon: ImageVector
)
