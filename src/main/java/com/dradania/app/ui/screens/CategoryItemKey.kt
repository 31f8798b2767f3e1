package com.dradania.app.ui.screens

import com.dradania.app.services.CategoryMenuGroup

/**
 * Key provider for the indexed group items: passes the index and the item at that index to [key].
 */
class CategoryItemKey(
    private val key: (Int, CategoryMenuGroup) -> Any,
    private val items: List<CategoryMenuGroup>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
