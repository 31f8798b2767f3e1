/*
 * Suspending edit callable that sets PUSH_CATEGORIES_ALL to the captured Boolean in the
 * MutablePreferences it is handed.
 */
package com.dradania.app.store

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPushCategoriesAllEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[SettingsStore.PUSH_CATEGORIES_ALL] = value
    }
}
