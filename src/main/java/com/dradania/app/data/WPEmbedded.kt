/*
 * Holds the embedded featured media list, which stays null when the JSON has no "wp:featuredmedia"
 * key.
 */
package com.dradania.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WPEmbedded(
    @SerialName("wp:featuredmedia") val featuredMedia: List<WPFeaturedMedia>? = null
)
