package com.dradania.app.data

import com.dradania.app.utils.HtmlUtils
import com.dradania.app.utils.WpDateSerializer
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so JSON missing any of them fails to decode; date uses WpDateSerializer.
 */
@Serializable
data class WPComment(
    val id: Int,
    @Serializable(with = WpDateSerializer::class) val date: Instant,
    /** The comment author's display name. */
    @SerialName("author_name") val authorName: String,
    val content: RenderedText,
) {
    /** Comment content as readable plain text. */
    fun plainContent(): String = HtmlUtils.plainText(content.rendered)
}
