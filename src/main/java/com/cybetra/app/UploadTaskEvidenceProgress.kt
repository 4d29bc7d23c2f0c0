/*
 * Uploads task evidence with a progress callback that fires only when the whole-number percentage
 * changes, wrapping each call in the small UploadTaskEvidenceProgress class. The file is checked
 * by readPickedUpload first. The connection is disconnected in finally, even when writing or
 * reading throws.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Calling it just passes the stored percent to onProgress on the current thread.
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
    val picked = readPickedUpload(context, uri)
    val mime = picked.mime
    val extension = picked.extension
    val bytes = picked.bytes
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
            // Starting at -1 makes sure the first chunk reports, even when it rounds down to 0
            // percent.
            var reported = -1
            while (sent < bytes.size) {
                // The file is written in DEFAULT_BUFFER_SIZE (8192-byte) chunks, so a 20000-byte
                // file goes out as 8192, 8192 and 3616 bytes.
                val count = minOf(DEFAULT_BUFFER_SIZE, bytes.size - sent)
                output.write(bytes, sent, count)
                sent += count
                // The percent is floored and computed in Long. For that file it is 40, 81 and then
                // 100, and the last chunk always gives 100.
                val percent = (sent * 100L / bytes.size).toInt()
                if (percent != reported) {
                    reported = percent
                    UploadTaskEvidenceProgress(onProgress, percent)()
                }
            }
            output.write(suffix)
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val parsed = JSONObject(body.ifBlank { "{}" })
        if (status !in 200..299 || !parsed.optBoolean("success")) {
            val error = parsed.optJSONObject("error")
            throw ApiFailure(
                status,
                error?.optString("message")?.takeIf(String::isNotBlank) ?: "Request failed",
                error?.optString("code")?.takeIf(String::isNotBlank),
            )
        }
        // On success the data object must hold evidence_id. Otherwise getJSONObject or getLong
        // throws JSONException.
        return parsed.getJSONObject("data").getLong("evidence_id")
    } finally {
        connection.disconnect()
    }
}
