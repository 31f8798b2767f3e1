package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradania.app.data.WPPost
import com.dradania.app.utils.DateUtils

/**
 * Large card for the featured carousel: the image takes the height the title and date leave.
 */
@Composable
fun FeaturedCardView(post: WPPost) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Same grey placeholder as PostCardView when the post has no featured image.
        val imageModifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
        post.featuredImageUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.Crop
            )
        } ?: Box(modifier = imageModifier.background(Color(0xFFE5E7EB)))
        Text(
            post.plainTitle(),
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            DateUtils.formatMedium(post.date),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
