/*
 * Matches each category's normalized name and slug against the normalized keywords of
 * AppConfig.HOME_SECTION_CONFIGS by substring test. defaultOrder picks, for each config in turn,
 * the first category that matches it, while configFor picks the first config that matches one
 * given category.
 */
package com.dradania.app.services

import com.dradania.app.data.WPCategory
import com.dradania.app.utils.StringUtils

/** Matches categories to configured home sections by keywords. */
object HomeCategoryMatcher {

    /** Home category order from keyword rules. */
    fun defaultOrder(categories: List<WPCategory>): List<WPCategory> {
        val entries = categories.map { category ->
            Triple(
                category,
                StringUtils.normalizeForSearch(category.name),
                StringUtils.normalizeForSearch(category.slug),
            )
        }
        val ordered = mutableListOf<WPCategory>()
        // The result follows config order, not category order; categories that match no config are
        // left out.
        for (config in AppConfig.HOME_SECTION_CONFIGS) {
            val needles = config.keywords.map { StringUtils.normalizeForSearch(it) }
            val match = entries.firstOrNull { (_, name, slug) ->
                needles.any { needle -> name.contains(needle) || slug.contains(needle) }
            }?.first
            // A category matched by two configs is kept once, at the position of the first.
            if (match != null && match !in ordered) {
                ordered.add(match)
            }
        }
        return ordered
    }

    fun configFor(category: WPCategory): AppConfig.HomeSectionConfig {
        val name = StringUtils.normalizeForSearch(category.name)
        val slug = StringUtils.normalizeForSearch(category.slug)
        // If a category's name or slug holds keywords of two configs, the earlier config wins.
        for (config in AppConfig.HOME_SECTION_CONFIGS) {
            val needles = config.keywords.map { StringUtils.normalizeForSearch(it) }
            if (needles.isEmpty()) continue
            for (needle in needles) {
                if (name.contains(needle) || slug.contains(needle)) {
                    return config
                }
            }
        }
        // Fallback for a category that no keyword matches.
        return AppConfig.HomeSectionConfig(
            emptyList(),
            5,
            false,
        )
    }
}
