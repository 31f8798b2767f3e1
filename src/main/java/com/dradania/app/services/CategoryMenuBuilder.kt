package com.dradania.app.services

import com.dradania.app.data.WPCategory
import com.dradania.app.utils.HtmlUtils
import com.dradania.app.utils.StringUtils

/** Groups categories for the menu. */
object CategoryMenuBuilder {

    /**
     * Returns (groups, others). A top-level category (parent null or 0) with subcategories becomes
     * a group; the other top-level categories, and any whose parent is not top-level, go to
     * others. Both lists and each group's children are sorted by name.
     */
    fun build(categories: List<WPCategory>): Pair<List<CategoryMenuGroup>, List<WPCategory>> {
        val byName = compareBy<WPCategory> { StringUtils.normalizeForSearch(it.name) }
        val roots = categories.filter { (it.parent ?: 0) == 0 }
        val rootIds = roots.map { it.id }.toSet()
        val childrenByParent = categories
            .filter { (it.parent ?: 0) != 0 && (it.parent ?: 0) in rootIds }
            .groupBy { it.parent }
        val groups = roots
            .filter { !childrenByParent[it.id].isNullOrEmpty() }
            .sortedWith(byName)
            .map { root ->
                CategoryMenuGroup(
                    title = HtmlUtils.plainText(root.name),
                    parent = root,
                    children = childrenByParent.getValue(root.id).sortedWith(byName),
                )
            }
        val others = categories
            .filter { category ->
                if ((category.parent ?: 0) == 0) childrenByParent[category.id].isNullOrEmpty()
                else (category.parent ?: 0) !in rootIds
            }
            .sortedWith(byName)
        return groups to others
    }
}
