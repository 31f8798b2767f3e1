package com.dradania.app.services

import com.dradania.app.data.WPCategory
import com.dradania.app.utils.StringUtils

/** Orders categories for the notification settings. */
object CategorySorter {

    /** The Home keyword matches first, in HomeCategoryMatcher's order, then the rest by name. */
    fun sort(categories: List<WPCategory>): List<WPCategory> {
        val preferred = HomeCategoryMatcher.defaultOrder(categories)
        val rest = categories
            .filter { it !in preferred }
            .sortedBy { StringUtils.normalizeForSearch(it.name) }
        return preferred + rest
    }
}
