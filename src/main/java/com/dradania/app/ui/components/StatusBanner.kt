package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Full-width message strip: the error colours when isError, otherwise the same pale yellow as
 * OfflineBanner.
 */
@Composable
fun StatusBanner(message: String, isError: Boolean) {
    val background = if (isError) MaterialTheme.colorScheme.errorContainer else Color(0xFFFFF3CD)
    val content = if (isError) MaterialTheme.colorScheme.onErrorContainer else Color(0xFF5C4400)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative: the message says it all.
        Icon(
            if (isError) Icons.Filled.ErrorOutline else Icons.Filled.Info,
            contentDescription = null,
            tint = content
        )
        Spacer(Modifier.size(12.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = content)
    }
}
