/*
 * Serializable record pairing one category with its posts, a featured flag and an order number.
 */
package com.dradania.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeSection(
    val category: WPCategory,
    val posts: List<WPPost>,
    val isFeatured: Boolean,
    val order: Int
)
