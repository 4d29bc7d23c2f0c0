/*
 * Downloads the app update package from the API's base URL into a cache subfolder, verifies it,
 * and returns the final file. The extension streams the response into a temporary file while
 * reporting DOWNLOAD progress, checks the archive signature, then rereads the file to hash it with
 * SHA-256 while reporting VERIFY progress. Only a file whose digest matches the caller's expected
 * hash is renamed to its final name. The finally block removes the temporary file and disconnects
 * on every path.
 */
package com.cybetra.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

internal suspend fun AuthApi.downloadLatestApkStep(
    expectedSha256: String,
    cacheDirectory: File,
    onProgress: suspend (AppUpdatePhase, Long, Long) -> Unit
): File {
    // The expected hash must be exactly 64 hex characters, the length of a SHA-256 digest, so a
    // malformed value fails before any network work.
    if (!expectedSha256.matches(Regex("[a-fA-F0-9]{64}"))) {
        throw IOException("The update file could not be verified")
    }
    val connection = (URL("${baseUrl.trimEnd('/')}/app/download")
        .openConnection() as HttpURLConnection)
    connection.requestMethod = "GET"
    connection.connectTimeout = 10_000
    connection.readTimeout = 60_000
    connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
    connection.setRequestProperty("Host", "updates.example")
    if (installationId.isNotBlank()) {
        connection.setRequestProperty("X-Android-Installation", installationId)
    }
    val updateDirectory = File(cacheDirectory, "app-update")
    if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
        throw IOException("Could not prepare update storage")
    }
    val target = File(updateDirectory, "update.apk")
    val temporary = File(updateDirectory, "${target.name}.download")
    try {
        val code = connection.responseCode
        if (code !in 200..299) throw ApiFailure(code, "The update file could not be downloaded")
        val contentLength = connection.contentLengthLong
        // The cap is 100 MiB (100 × 1024 × 1024). A missing length arrives as -1, passes this
        // check, and is reported as a total of 0 through coerceAtLeast.
        if (contentLength > 104_857_600L) {
            throw IOException("The update file is too large")
        }
        val expectedSize = contentLength.coerceAtLeast(0L)
        onProgress(AppUpdatePhase.DOWNLOAD, 0L, expectedSize)
        connection.inputStream.use { input ->
            temporary.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var downloaded = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    downloaded += read
                    // Counting the bytes actually read enforces the same cap when the server sends
                    // no length or understates it.
                    if (downloaded > 104_857_600L) {
                        throw IOException("The update file is too large")
                    }
                    output.write(buffer, 0, read)
                    onProgress(AppUpdatePhase.DOWNLOAD, downloaded, expectedSize)
                }
                // Flushes the written bytes to storage before the file is reread for checking.
                output.fd.sync()
            }
        }
        // An APK is a ZIP archive, so it must start with the "PK" signature.
        val startsLikeApk = temporary.length() >= 1_024L && temporary.inputStream().use {
            it.read() == 'P'.code && it.read() == 'K'.code
        }
        if (!startsLikeApk) throw IOException("The downloaded update file is invalid")

        val digest = MessageDigest.getInstance("SHA-256")
        val total = temporary.length()
        var verified = 0L
        onProgress(AppUpdatePhase.VERIFY, 0L, total)
        temporary.inputStream().buffered().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer).takeIf { it >= 0 } ?: break
                digest.update(buffer, 0, read)
                verified += read
                onProgress(AppUpdatePhase.VERIFY, verified, total)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters. The comparison below ignores case, so an uppercase expected hash still
        // matches.
        val actualSha256 = digest.digest().joinToString("") {
            "%02x".format(it.toInt() and 0xFF)
        }
        if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
            throw IOException("The update file failed its integrity check")
        }
        // Any older update.apk is removed first, because renameTo may fail when the destination
        // already exists.
        if (target.exists() && !target.delete()) {
            throw IOException("Could not prepare the update file")
        }
        if (!temporary.renameTo(target)) {
            throw IOException("Could not prepare the update file")
        }
        return target
    } finally {
        // After a successful rename this path no longer exists, so the delete only clears
        // leftovers from failed attempts.
        temporary.delete()
        connection.disconnect()
    }
}
