/*
 * Uploads one user-picked file as an appeal attachment through a multipart HTTP POST.
 * readPickedUpload checks the resolver's MIME type against four allowed types and reads the bytes
 * under a 5 MiB cap. The request class wraps those bytes in one form part and sends them with a
 * fixed length. A non-2xx status, or a body without success true, becomes an ApiFailure; success
 * returns nothing.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Holds one upload's inputs; each invoke reads the file again and opens a new connection.
 */
private class UploadChallengeAppealFileRequest(
    private val context: Context,
    private val uri: Uri,
    private val api: AuthApi,
    private val appealId: Long,
    private val accessToken: String,
) {
    suspend operator fun invoke() {
        val picked = readPickedUpload(context, uri)
        val mime = picked.mime
        val extension = picked.extension
        val bytes = picked.bytes
        // A random UUID keeps the boundary unlikely to occur inside the file bytes, which are
        // written without being scanned.
        val boundary = "FormBoundary-${UUID.randomUUID()}"
        val connection = (
            URL(
                api.baseUrl.trimEnd('/') + "/team-challenges/appeals/$appealId/files"
            ).openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Host", "backend.example")
            if (api.installationId.isNotBlank()) {
                setRequestProperty("X-Android-Installation", api.installationId)
            }
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary",
            )
        }
        // Frames the single part named attachment, with a filename from the extension, so a PNG is
        // sent as appeal.png.
        val prefix = (
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"attachment\"; " +
                "filename=\"appeal.$extension\"\r\n" +
                "Content-Type: $mime\r\n\r\n"
            ).toByteArray(Charsets.UTF_8)
        val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // The declared total must equal the bytes written below: a 120-byte prefix, 2048 file
        // bytes and a 50-byte suffix give 2218.
        connection.setFixedLengthStreamingMode(prefix.size + bytes.size + suffix.size)
        connection.outputStream.use {
            it.write(prefix)
            it.write(bytes)
            it.write(suffix)
        }
        // Blocks until the server's status arrives, after the body has been sent.
        val status = connection.responseCode
        // The error stream may be null. A missing, blank or non-JSON body is read as "{}".
        val stream = if (status in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            .orEmpty()
        connection.disconnect()
        val parsed = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        // A 2xx status still fails unless the JSON has success true. The message falls back to
        // "Request failed" only when there is no error object.
        if (status !in 200..299 || !parsed.optBoolean("success")) {
            throw ApiFailure(
                status,
                parsed.optJSONObject("error")?.optString("message") ?: "Request failed",
            )
        }
    }
}

// AuthApi.uploadChallengeAppealFile runs this on the IO dispatcher.
internal suspend fun AuthApi.uploadChallengeAppealFileInner(context: Context, uri: Uri, appealId: Long, accessToken: String) =
    UploadChallengeAppealFileRequest(context, uri, this, appealId, accessToken)()

// A picked upload: its MIME type, the file extension for it, and its bytes.
internal class PickedUpload(val mime: String, val extension: String, val bytes: ByteArray)

// Reads a picked file for upload: JPEG, PNG, WebP or PDF, 1 byte to 5 MiB, else an ApiFailure.
internal fun readPickedUpload(context: Context, uri: Uri): PickedUpload {
    val resolver = context.contentResolver
    // A null type becomes an empty string, which the when below rejects with status 400.
    val mime = resolver.getType(uri).orEmpty().lowercase()
    val extension = when (mime) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "application/pdf" -> "pdf"
        else -> null
    } ?: throw ApiFailure(
        400, context.getString(R.string.file_type_invalid)
    )
    // Read the whole file, aborting once it exceeds the 5 MiB upload limit.
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val buffer = ByteArrayOutputStream()
        val block = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(block)
            if (read < 0) break
            total += read
            // The check runs before each append, so exactly 5242880 bytes pass and one byte more
            // throws 413 without buffering it.
            if (total > 5 * 1024 * 1024) {
                throw ApiFailure(413, context.getString(R.string.file_too_large))
            }
            buffer.write(block, 0, read)
        }
        buffer.toByteArray()
    } ?: throw ApiFailure(400, context.getString(R.string.file_type_invalid))
    // An empty file is also reported as too large, with status 413.
    if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) {
        throw ApiFailure(413, context.getString(R.string.file_too_large))
    }
    return PickedUpload(mime, extension, bytes)
}
