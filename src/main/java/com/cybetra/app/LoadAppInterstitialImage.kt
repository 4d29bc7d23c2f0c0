/*
 * Downloads an image from a path on the API's base URL and decodes it into a Bitmap on the IO
 * dispatcher. It returns null when the path, status, byte size or pixel count falls outside fixed
 * limits, and disconnects once the request is under way.
 */
package com.cybetra.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AuthApi.loadAppInterstitialImage(imagePath: String): Bitmap? {
    // Only paths under /assets/images/ built from letters, digits, dots, underscores, slashes and
    // hyphens pass, and "/assets/images/a/../b.png" is refused by the ".." check.
    if (!Regex("^/assets/images/[A-Za-z0-9._/-]+$").matches(imagePath) || imagePath.contains("..")) return null
    // The path replaces any path on baseUrl and the query is cleared.
    val uri = Uri.parse(baseUrl).buildUpon().encodedPath(imagePath).clearQuery().build()
    return withContext(Dispatchers.IO) {
        val connection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("Host", "service.example")
            setRequestProperty("Accept", "image/png,image/jpeg,image/webp")
        }
        try {
            if (connection.responseCode !in 200..299) return@withContext null
            // Reject images larger than 8 MiB, both by header and by actual size read.
            if (connection.contentLengthLong > 8_388_608L) return@withContext null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(16_384)
                var size = 0
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    size += read
                    // The running total is checked on each chunk, so a response with no
                    // Content-Length header, which reports -1, is still capped.
                    if (size > 8_388_608) return@withContext null
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // A bounds-only pass runs first, and a 5000 by 4000 image at exactly 20,000,000 pixels
            // is still accepted.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                bounds.outWidth.toLong() * bounds.outHeight > 20_000_000L) {
                return@withContext null
            }
            // Decoding at half width and height takes about a quarter of the memory, and
            // undecodable bytes yield null.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            connection.disconnect()
        }
    }
}
