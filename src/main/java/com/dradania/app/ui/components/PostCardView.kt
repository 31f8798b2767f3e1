/*
 * Renders one post as a 220dp-wide column: a 130dp cropped image with rounded corners, or a grey
 * placeholder of the same size, followed by the title, the date and a source line. The title comes
 * from plainTitle on the post and the date from DateUtils.formatMedium. The card sets no click
 * handling of its own.
 */
package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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

@Composable
fun PostCardView(post: WPPost) {
    Column(modifier = Modifier.width(220.dp)) {
        // When featuredImageUrl is null, the elvis branch draws a box of the same size, so the
        // text starts at the same height on cards with and without an image.
        post.featuredImageUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .width(220.dp)
                    .height(130.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        } ?: run {
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(130.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFE5E7EB))
            )
        }
        // maxLines caps long titles at two lines; no overflow is set, so the default clips extra
        // text rather than adding an ellipsis.
        Text(post.plainTitle(), maxLines = 2, style = MaterialTheme.typography.titleSmall)
        Text(
            DateUtils.formatMedium(post.date),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This label is the same constant for every post and is not read from the post.
        Text(
            "Source: Dradania",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
