/*
 * Sums the sizes of regular files under three subfolders of the app cache directory and formats
 * the total for display.
 */
package com.dradania.app.services

import android.content.Context
import android.text.format.Formatter
import java.io.File

/** Measures disk cache used for offline / HTTP-cached content. */
object OfflineCacheInfo {

    fun totalBytes(context: Context): Long {
        val cacheRoot = context.cacheDir
        return directorySize(File(cacheRoot, "http-cache")) +
            directorySize(File(cacheRoot, "image_cache")) +
            directorySize(File(cacheRoot, "coil_image_cache"))
    }

    fun formattedTotalBytes(context: Context): String =
        Formatter.formatShortFileSize(context, totalBytes(context))

    private fun directorySize(directory: File): Long {
        // A missing folder counts as zero bytes; nested folders are walked, but only files add
        // size.
        if (!directory.exists()) return 0
        return directory
            .walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }
}
