/*
 * Shows the current error text as a single lazy-list item, falling back to a fixed generic message
 * when the state holds null.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ErrorMessageItem(
    private val errorMessage: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading errorMessage.value during composition makes this item recompose whenever the state
     * changes; itemScope is unused.
     */
    @Composable override fun invoke(itemScope: LazyItemScope) {
        Text(
            errorMessage.value ?: "Erreur",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
