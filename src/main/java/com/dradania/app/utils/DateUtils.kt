package com.dradania.app.utils

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object DateUtils {
    /** The date in the device's locale and time zone, medium style (e.g. "1 mai 2024"). */
    fun formatMedium(instant: Instant): String {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }
}
