/*
 * Renders one post as a list row, with a 90 by 70 dp thumbnail slot on the left and a text column
 * on the right. The thumbnail loads asynchronously from featuredImageUrl, or becomes a grey box of
 * the same size when there is no URL. The column stacks the title from plainTitle(), the date in
 * medium format, a fixed source label and, when non-empty, the excerpt.
 */
package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradania.app.data.WPPost
import com.dradania.app.utils.DateUtils

@Composable
fun PostRowView(post: WPPost) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Reading the property once into a local means the null check and the image load use the
        // same value.
        val img = post.featuredImageUrl
        if (img != null) {
            // Crop scales the image to cover the whole 90 by 70 dp box and trims the overflow, and
            // the clip then rounds the corners of the cropped result.
            AsyncImage(
                model = img,
                contentDescription = null,
                modifier = Modifier.size(90.dp, 70.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.size(12.dp))
        } else {
            // Placeholder when the post has no featured image
            Box(
                modifier = Modifier.size(90.dp, 70.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFE5E7EB))
            )
            // Both branches add the same 12 dp gap after a box of the same size, so the text
            // column starts at the same horizontal offset whether or not an image exists.
            Spacer(Modifier.size(12.dp))
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = post.plainTitle(), style = MaterialTheme.typography.titleSmall, maxLines = 2)
            Text(
                text = DateUtils.formatMedium(post.date),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "Source: Dradania",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // When the excerpt is empty the Text is left out entirely instead of taking a blank
            // line; plainExcerpt() is called once for the check and again for the text.
            if (post.plainExcerpt().isNotEmpty()) {
                Text(
                    text = post.plainExcerpt(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2
                )
            }
        }
    }
}
