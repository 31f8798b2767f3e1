/*
 * Carries one media item's source URL, which stays null when the JSON omits "source_url".
 */
package com.dradania.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WPFeaturedMedia(
    @SerialName("source_url") val sourceUrl: String? = null
)
