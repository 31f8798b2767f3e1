/*
 * Renders one category as a list row, used as the item content of a lazy list, with an optional
 * thumbnail, the plain-text name and an add button. Tapping the button launches a coroutine in the
 * given scope. That coroutine appends the category id to the ordered id list held by orderedIds
 * and writes the result through the container's settings store.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import kotlinx.coroutines.launch

private class CategoryRowItem(
    private val items: List<WPCategory>,
    private val orderedIds: State<List<Int>>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexes items directly, so index must be within items' bounds or this throws; itemScope
        // is not used.
        val cat = items[index]
        ListItem(
            headlineContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The image is drawn only when imageUrl is non-null; because padding comes
                    // after size, the 8dp gap sits inside the 36dp box.
                    cat.imageUrl?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier
                                .size(36.dp)
                                .padding(end = 8.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text(HtmlUtils.plainText(cat.name))
                }
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        scope.launch {
                            // The list is read when the click runs, not when the row was composed,
                            // so it reflects the latest state; an id already present is appended
                            // again.
                            val cur = orderedIds.value
                            val newList = if (cur.isEmpty()) listOf(cat.id) else cur + cat.id
                            // Custom mode is switched on before the order is written. When the
                            // result holds exactly one id, as when [] becomes [5], that category
                            // also becomes the current one. When [3] becomes [3, 5], the current
                            // category is left unchanged.
                            container.settingsStore.setHomeUseCustom(true)
                            container.settingsStore.setHomeCategoryOrder(newList)
                            if (newList.size == 1) container.settingsStore.setCurrentCategoryId(cat.id)
                        }
                    }) {
                        Icon(Icons.Default.Add, contentDescription = "Ajouter")
                    }
                }
            },
        )
        HorizontalDivider()
    }
}
