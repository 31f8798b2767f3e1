/*
 * Serializable record of a push token with its platform, environment, locale, app version and
 * category choices, including an all-categories flag.
 */
package com.dradania.app.services

import kotlinx.serialization.Serializable

@Serializable
data class PushRegistrationPayload(
    val token: String,
    val platform: String,
    val environment: String,
    val locale: String,
    val appVersion: String,
    val categories: List<Int>,
    val categoriesAll: Boolean,
)
