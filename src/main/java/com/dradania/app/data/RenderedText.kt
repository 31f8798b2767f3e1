/*
 * Serializable wrapper holding one string, encoded under the property name rendered.
 */
package com.dradania.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RenderedText(
    val rendered: String
)
