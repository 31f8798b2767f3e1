package com.dradania.app.utils

import android.text.Html

/** Turns WordPress's rendered HTML into text for display and reading aloud. */
object HtmlUtils {
    // An entity whose "&" was itself escaped, e.g. "&amp;#8217;".
    private val doubleEncodedEntity = Regex("&amp;(#[0-9]+;|#[xX][0-9a-fA-F]+;|[a-zA-Z][a-zA-Z0-9]*;)")
    private val imgSrc = Regex("<img\\b[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    /** Tags dropped, entities decoded (double-encoded ones too), outer whitespace trimmed. */
    fun plainText(html: String): String {
        val once = doubleEncodedEntity.replace(html) { "&" + it.groupValues[1] }
        return Html.fromHtml(once, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            // Html puts an object replacement character where each image was.
            .replace("\uFFFC", "")
            .trim()
    }

    /** The src of each <img>, in document order, with "&amp;" decoded. */
    fun imageUrlStrings(html: String): List<String> {
        return imgSrc.findAll(html)
            .map { it.groupValues[1].trim().replace("&amp;", "&") }
            .filter { it.isNotEmpty() }
            .toList()
    }
}
