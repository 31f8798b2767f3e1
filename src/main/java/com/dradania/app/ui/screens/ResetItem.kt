/*
 * Renders a lazy-list item with a reset heading in the error colour and a button that calls the
 * screen's save action with the custom home feed disabled and an empty id list. The scope and
 * container are passed to save as they are.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradania.app.AppContainer
import kotlinx.coroutines.CoroutineScope

private class ResetItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    /** The screen's save action: (scope, container, useCustomHomeFeed, categoryIds). */
    private val save: (CoroutineScope, AppContainer, Boolean, List<Int>) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            "Reinitialiser la Une",
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // The click calls save directly, so any coroutine launch or storage write happens inside
        // save; itemScope is unused.
        Button(
            onClick = {
                save(scope, container, false, emptyList())
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            Text("Pre-selectionner toutes les categories")
        }
    }
}
