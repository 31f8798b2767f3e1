/*
 * Lays out a section title on the left and a tappable "Voir plus" label on the right, which calls
 * onSeeMore when clicked.
 */
package com.dradania.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SectionHeaderView(title: String, onSeeMore: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        // The weighted spacer takes all leftover row width, so the label stays at the right edge
        // whatever the title's length.
        Spacer(Modifier.weight(1f))
        Text(
            text = "Voir plus",
            modifier = Modifier.clickable { onSeeMore() },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
