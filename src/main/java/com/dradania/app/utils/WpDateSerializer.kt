package com.dradania.app.utils

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * WordPress's "date", e.g. "2024-05-01T10:00:00", as an Instant. A date without an offset is
 * read as UTC; one with an offset keeps it. Written back without an offset, in UTC.
 */
object WpDateSerializer : KSerializer<Instant> {
    private val format = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.dradania.app.utils.WpDate", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Instant {
        val text = decoder.decodeString().trim()
        return try {
            LocalDateTime.parse(text).toInstant(ZoneOffset.UTC)
        } catch (_: DateTimeParseException) {
            OffsetDateTime.parse(text).toInstant()
        }
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(LocalDateTime.ofInstant(value, ZoneOffset.UTC).format(format))
    }
}
