/*
 * Serializable pairing of a token with a category selection.
 */
package com.dradania.app.services

import kotlinx.serialization.Serializable

@Serializable
data class PushSubscriptionPayload(
    val token: String,
    val categories: List<Int>,
    val categoriesAll: Boolean,
)
