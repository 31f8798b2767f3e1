/*
 * Draws grey placeholder shapes that stand in for content while it loads. Every placeholder is
 * built from SkeletonBlock, a rounded box tinted with the theme's surfaceVariant color at 70%
 * opacity. Its size comes only from the modifier the caller passes. The row and home views arrange
 * such blocks with fixed sizes, fractions and spacings, and they hold no state and take no data.
 */
package com.dradania.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * The box has no content, so with the default Modifier it measures to zero unless the parent
 * imposes a minimum size, and every caller here sets both width and height.
 */
@Composable
fun SkeletonBlock(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
    )
}

@Composable
fun PostRowSkeletonView() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        SkeletonBlock(
            modifier = Modifier.size(90.dp, 70.dp)
        )

        // weight(1f) gives this column the width left after the 90dp block and the 12dp gap, so
        // the fractions below apply to that remainder; on a 360dp row the column gets 258dp and
        // the first line about 232dp.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SkeletonBlock(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .height(14.dp)
            )
            SkeletonBlock(
                modifier = Modifier
                    .fillMaxWidth(0.45f)
                    .height(12.dp)
            )
            SkeletonBlock(
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(12.dp)
            )
        }
    }
}

@Composable
fun CategoryRowSkeletonView() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // This block takes 60% of the row's width, and SpaceBetween pushes the 32dp block to the
        // right edge.
        SkeletonBlock(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(14.dp)
        )
        SkeletonBlock(
            modifier = Modifier.size(32.dp, 12.dp)
        )
    }
}

@Composable
fun HomeSkeletonView() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SkeletonBlock(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
        )

        // Builds two identical sections, each a title bar above a horizontally scrolling row of
        // cards.
        repeat(2) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SkeletonBlock(
                    modifier = Modifier
                        .fillMaxWidth(0.45f)
                        .height(16.dp)
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The list values are never read and only fix the count at three 200×170dp
                    // cards, which can extend past a narrow screen and scroll.
                    items(listOf(1, 2, 3)) {
                        SkeletonBlock(
                            modifier = Modifier.size(200.dp, 170.dp)
                        )
                    }
                }
            }
        }
    }
}
