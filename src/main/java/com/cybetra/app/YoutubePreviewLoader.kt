package com.cybetra.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/**
 * Any exception from the decode becomes null.
 */
fun loadYoutubePreviewBitmap(url: String): ImageBitmap? =
    runCatching { youtubePreviewBitmap(url) }.getOrNull()

// Fetches the preview image and decodes it; bytes that are no image give null. Blocks, so it is
// called off the main thread.
private fun youtubePreviewBitmap(url: String): ImageBitmap? {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 10000
    }
    return try {
        connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    } finally {
        connection.disconnect()
    }
}
