package com.dradania.app.data

import com.dradania.app.utils.HtmlUtils
import com.dradania.app.utils.WpDateSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Modelo mínimo de una entrada de la API
@Serializable data class WPPost(
    val id: Int,
    @Serializable(with = WpDateSerializer::class) val date: Instant,

    val title: RenderedText,
    val excerpt: RenderedText,
    val content: RenderedText,
    val link: String,
    val categories: List<Int>,

    // Opcional: null si la respuesta no trae "_embedded"
    @SerialName("_embedded") val embedded: WPEmbedded? = null
) {
    // Derivado de la primera imagen destacada incrustada; no se serializa
    @Transient val featuredImageUrl: String? =
        embedded?.featuredMedia?.firstOrNull()?.sourceUrl

    // Texto plano a partir del HTML renderizado
    fun plainTitle(): String = HtmlUtils.plainText(title.rendered)
    /**
     * These are recomputed from the rendered HTML on every call, unlike featuredImageUrl, which is
     * fixed once at construction.
     */
    fun plainExcerpt(): String = HtmlUtils.plainText(excerpt.rendered)
    /**
     * Content is usually the longest field, so callers that reuse the text should keep the result
     * rather than call this repeatedly.
     */
    fun plainContent(): String = HtmlUtils.plainText(content.rendered)
}
