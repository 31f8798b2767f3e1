package com.dradania.app.services

import com.dradania.app.data.WPCategory

/** A top-level category of the menu with its subcategories. */
data class CategoryMenuGroup(
    val title: String,
    val parent: WPCategory?,
    val children: List<WPCategory>,
) {
    /** The same as title; the categories screen names it so. */
    val rootName: String get() = title
}
