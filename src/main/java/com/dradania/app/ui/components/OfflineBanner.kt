/*
 * Draws a full-width pale yellow strip with a wifi-off icon next to the fixed text "Mode hors
 * ligne"; the caller can only add to its layout through the modifier.
 */
package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then the full width, the colour and the padding;
    // since background comes before padding, the 12dp inset stays inside the yellow area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF3CD)) // Jaune clair
            .padding(12.dp)
    ) {
        // A null description keeps the icon out of accessibility output; the text beside it
        // carries the meaning.
        Icon(Icons.Filled.SignalWifiOff, contentDescription = null)
        // A Spacer with only padding has no size of its own, so this makes a 12dp gap (6dp on each
        // side).
        Spacer(Modifier.padding(horizontal = 6.dp))
        Text("Mode hors ligne", style = MaterialTheme.typography.bodyMedium)
    }
}
