package com.dradania.app.utils

import java.text.Normalizer

object StringUtils {
    private val combiningMarks = Regex("\\p{Mn}+")

    /** Lowercased, accents stripped and trimmed, e.g. " Économie " gives "economie". */
    fun normalizeForSearch(s: String): String {
        return Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .trim()
    }
}
