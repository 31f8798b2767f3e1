/*
 * Renders one category as a lazy-list row with an optional thumbnail and plain-text name, plus a
 * check button that hands the stored order, with this id appended, to the screen's save action.
 * Unlike CategoryRowItem, this row launches nothing and writes no settings itself; all of that is
 * left to save, which receives the scope and container as they are.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradania.app.AppContainer
import com.dradania.app.data.WPCategory
import com.dradania.app.utils.HtmlUtils
import kotlinx.coroutines.CoroutineScope

/** Category row whose button appends the category to the custom home feed. */
private class CategoryRowItemWithIcon(
    private val items: List<WPCategory>,
    private val orderedIds: State<List<Int>>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    /** The screen's save action: (scope, container, useCustomHomeFeed, categoryIds). */
    private val save: (CoroutineScope, AppContainer, Boolean, List<Int>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items; itemScope is unused.
        val cat = items[index]
        // The click reads orderedIds.value at tap time and passes true with that list plus cat.id,
        // so [3] with id 5 gives [3, 5]. No duplicate check is made, and no current category is
        // set here.
        ListItem(
            headlineContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail appears only when imageUrl is non-null, sized 36dp including
                    // an 8dp end gap.
                    cat.imageUrl?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp).padding(end = 8.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text(HtmlUtils.plainText(cat.name))
                }
            },
            trailingContent = {
                IconButton(onClick = {
                    save(scope, container, true, orderedIds.value + cat.id)
                }) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Pre-selectionner",
                    )
                }
            },
        )
        HorizontalDivider()
    }
}
