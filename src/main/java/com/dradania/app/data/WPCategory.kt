/*
 * Category record decoded with kotlinx.serialization.
 */
package com.dradania.app.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoding succeeds when their keys are absent.
 */
@Serializable
data class WPCategory(
    val id: Int,
    val name: String,
    val slug: String,
    val count: Int? = null,
    /** Parent category id. */
    val parent: Int? = null,
    val imageUrl: String? = null,
)
