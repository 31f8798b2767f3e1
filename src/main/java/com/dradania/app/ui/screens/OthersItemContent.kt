/*
 * Renders the "Others" entry of a lazy list. When showOthers is true, it lists each category held
 * in the others state as a clickable row that passes the category's id and name to
 * onCategoryClick. showOthers is a plain Boolean fixed at construction, so a new value takes
 * effect only through a new instance. The list, however, is read from State during composition, so
 * changes to it recompose the column.
 */
package com.dradania.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dradania.app.data.WPCategory

/**
 * Content lambda for the "Others" section. While [showOthers] is set, lists every remaining
 * category in a column, each row followed by a divider.
 */
internal class OthersItemContent(
    private val showOthers: Boolean,
    private val others: State<List<WPCategory>>,
    private val onCategoryClick: (Int, String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // When showOthers is false nothing is laid out, not even a divider.
        AnimatedVisibility(visible = showOthers) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reading others.value here subscribes this composable to list changes. An empty
                // list yields an empty column.
                for (cat in others.value) {
                    CategoryMenuRow(
                        title = cat.name,
                        count = cat.count,
                        modifier = Modifier
                            .clickable { onCategoryClick(cat.id, cat.name) }
                    )
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }
    }
}
