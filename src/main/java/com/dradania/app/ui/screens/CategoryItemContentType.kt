package com.dradania.app.ui.screens

import com.dradania.app.services.CategoryMenuGroup

/**
 * Content type provider for the indexed group items; every item uses the default (null) type.
 */
class CategoryItemContentType(
    private val items: List<CategoryMenuGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Returning null for every index gives all groups one shared content type.
        return null
    }
}
