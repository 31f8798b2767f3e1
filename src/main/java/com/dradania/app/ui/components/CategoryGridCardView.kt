package com.dradania.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradania.app.data.WPPost

/**
 * A PostCardView that opens its post when tapped.
 */
@Composable
fun CategoryGridCardView(post: WPPost, onClick: () -> Unit) {
    Box(modifier = Modifier.clickable(onClick = onClick)) {
        PostCardView(post)
    }
}
