package com.cybetra.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Passes a single percentage to the callback unchanged, with no clamping.
 */
private class UploadTaskEvidenceProgress(
    private val onProgress: (Int) -> Unit,
    private val percent: Int,
) {
    suspend operator fun invoke() {
        onProgress(percent)
    }
}

// Sends one task evidence file as multipart/form-data to attempts/{id}/evidence, the way
// UploadChallengeAppealFileRequest sends appeal files, and returns the new evidence id. Progress
// is the share of the file bytes written, in percent. AuthApi.uploadTaskEvidence runs this on the
// IO dispatcher.
internal suspend fun AuthApi.uploadTaskEvidenceWork(
    context: Context,
    uri: Uri,
    attemptId: Long,
    accessToken: String,
    onProgress: (Int) -> Unit,
): Long {
    val resolver = context.contentResolver
    val mime = resolver.getType(uri).orEmpty().lowercase()
    // Only JPEG, PNG, WebP and PDF are accepted. A missing or other MIME type fails with 400.
    val extension = when (mime) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "application/pdf" -> "pdf"
        else -> null
    } ?: throw ApiFailure(400, context.getString(R.string.file_type_invalid))
    // Reading stops as soon as the file passes the 5 MiB upload limit.
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val buffer = ByteArrayOutputStream()
        val block = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(block)
            if (read < 0) break
            total += read
            if (total > 5 * 1024 * 1024) {
                throw ApiFailure(413, context.getString(R.string.file_too_large))
            }
            buffer.write(block, 0, read)
        }
        buffer.toByteArray()
    } ?: throw ApiFailure(400, context.getString(R.string.file_type_invalid))
    // An empty file is rejected with the same 413 as an oversized one.
    if (bytes.isEmpty()) {
        throw ApiFailure(413, context.getString(R.string.file_too_large))
    }
    val boundary = "FormBoundary-${UUID.randomUUID()}"
    val connection = (
        URL(baseUrl.trimEnd('/') + "/attempts/$attemptId/evidence").openConnection() as HttpURLConnection
        ).apply {
        requestMethod = "POST"
        connectTimeout = 15000
        readTimeout = 30000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        if (installationId.isNotBlank()) {
            setRequestProperty("X-Android-Installation", installationId)
        }
        setRequestProperty("Authorization", "Bearer $accessToken")
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    val prefix = (
        "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; " +
            "filename=\"evidence.$extension\"\r\n" +
            "Content-Type: $mime\r\n\r\n"
        ).toByteArray(Charsets.UTF_8)
    val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    try {
        connection.setFixedLengthStreamingMode(prefix.size + bytes.size + suffix.size)
        connection.outputStream.use { output ->
            output.write(prefix)
            var sent = 0
            var reported = -1
            while (sent < bytes.size) {
                val count = minOf(DEFAULT_BUFFER_SIZE, bytes.size - sent)
                output.write(bytes, sent, count)
                sent += count
                val percent = (sent * 100L / bytes.size).toInt()
                if (percent != reported) {
                    reported = percent
                    UploadTaskEvidenceProgress(onProgress, percent)()
                }
            }
            output.write(suffix)
        }
        val status = connection.responseCode
        // The error stream may be null. A missing or blank body is parsed as "{}".
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val parsed = JSONObject(body.ifBlank { "{}" })
        // A 2xx status still fails unless the body carries "success": true.
        if (status !in 200..299 || !parsed.optBoolean("success")) {
            val error = parsed.optJSONObject("error")
            throw ApiFailure(
                status,
                error?.optString("message")?.takeIf(String::isNotBlank) ?: "Request failed",
                error?.optString("code")?.takeIf(String::isNotBlank),
            )
        }
        return parsed.getJSONObject("data").getLong("evidence_id")
    } finally {
        connection.disconnect()
    }
}
