/*
 * Renders one entry of a lazy list of category menu groups, picked from items by index. A group
 * with no children becomes a single clickable row that reports its parent's id and name. A group
 * with children becomes a header that toggles its flag in the shared expandedGroups map, and its
 * children are shown as rows while that flag is true. Expansion state is held in the caller's map
 * rather than in the item, so every item built with the same map shares it. Every entry ends with
 * a divider.
 */
package com.dradania.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradania.app.services.CategoryMenuGroup

/**
 * Content lambda for each menu group.  A group without children shows a single row for its
 * parent category; otherwise it shows an expandable header whose children appear while the
 * group is expanded.
*/
class CategoryGroupItem(
    private val items: List<CategoryMenuGroup>,
    private val onCategoryClick: (Int, String) -> Unit,
    private val expandedGroups: SnapshotStateMap<String, Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, since items[index] throws otherwise.
        val group = items[index]
        if (group.children.isEmpty()) {
            // Simple parent without children
            val parent = group.parent
            // A childless group whose parent is null renders nothing except the divider below.
            if (parent != null) {
                CategoryMenuRow(
                    title = group.title,
                    count = parent.count,
                    modifier = Modifier
                        .clickable { onCategoryClick(parent.id, parent.name) }
                )
            }
        } else {
            // Expandable group
            val groupKey = "group_${group.title}"
            // A missing key counts as collapsed, and the first click stores true. The key is built
            // from the title, so two groups with the same title share one flag; for example, title
            // "News" gives key "group_News".
            val expanded = expandedGroups[groupKey] ?: false
            // The click handler flips the value captured in this composition. Because the map is
            // snapshot state, the write triggers recomposition with the new value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expandedGroups[groupKey] = !expanded }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = group.title, style = MaterialTheme.typography.bodyLarge)
                // The weighted spacer takes the leftover width, which pushes the icon to the end
                // of the row.
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null
                )
            }
            // The children animate in and out as the flag changes, rather than appearing or
            // vanishing at once.
            AnimatedVisibility(visible = expanded) {
                GroupChildren(group = group, onCategoryClick = onCategoryClick)
            }
        }
        // The divider follows both branches, so every group is separated from the next.
        HorizontalDivider()
    }
}

/**
 * The children of an expanded group, one clickable row each.
 */
@Composable
private fun GroupChildren(group: CategoryMenuGroup, onCategoryClick: (Int, String) -> Unit) {
    // Each child gets its own click lambda that carries that child's id and name.
    Column {
        group.children.forEach { cat ->
            CategoryMenuRow(
                title = cat.name,
                count = cat.count,
                modifier = Modifier.clickable { onCategoryClick(cat.id, cat.name) }
            )
        }
    }
}
