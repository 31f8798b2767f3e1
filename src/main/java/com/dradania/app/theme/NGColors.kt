package com.dradania.app.theme

import androidx.compose.ui.graphics.Color

// Fixed colours of the category post list.
object NGColors {
    val Divider = Color(0xFFE5E7EB)
    val TextGray = Color(0xFF6B7280)
    val Red = Color(0xFFD32F2F)
}
