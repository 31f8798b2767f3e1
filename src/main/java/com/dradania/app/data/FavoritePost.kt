/*
 * Serializable record of a saved post; imageUrl may be null.
 */
package com.dradania.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoritePost(
    val id: Int,
    val title: String,
    val excerpt: String,
    val dateIso: String,
    val imageUrl: String?
)
