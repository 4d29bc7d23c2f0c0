/*
 * Produces a Play Integrity standard token tied to one API request. The method, route, body,
 * installation id and bearer header are joined as newline-separated text, hashed with SHA-256 and
 * encoded as URL-safe Base64 without padding, and that value is sent as the request hash. The
 * token provider is prepared once and then reused from a volatile field behind double-checked
 * locking. Any failure clears the cached provider, so the next call prepares a new one, and is
 * rethrown as a 503 ApiFailure.
 */
package com.cybetra.app

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

class PlayIntegrityAttestor(context: Context) {
    private val manager by lazy { IntegrityManagerFactory.createStandard(context.applicationContext) }

    /**
     * Volatile so that a provider stored by one thread is seen by other threads reading it outside
     * the lock.
     */
    @Volatile private var provider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null

    @Throws(ApiFailure::class, NoSuchAlgorithmException::class)
    fun token(method: String, route: String, rawBody: String, installationId: String, accessToken: String?): String {
        val projectNumber = 0L
        if (projectNumber <= 0) throw ApiFailure(503, "App integrity verification is not configured")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val digest = MessageDigest.getInstance("SHA-256")
        // Binds the integrity token to this exact request and caller.
        val bindingInput = buildString {
            // The method is uppercased with Locale.ROOT so that "post" and "POST" give the same
            // hash whatever the device locale.
            append(method.uppercase(Locale.ROOT)).append('\n')
            append(route).append('\n')
            append(rawBody).append('\n')
            append(installationId).append('\n')
            // With no access token the last line is empty, so the input ends in a newline right
            // after the installation id.
            append(accessToken?.let { "Bearer $it" }.orEmpty())
        }
        val requestHash = encoder.encodeToString(digest.digest(bindingInput.toByteArray(Charsets.UTF_8)))
        return try {
            val resolved = provider ?: synchronized(this) {
                // Checked again under the lock so that concurrent first callers prepare only one
                // provider.
                provider ?: Tasks.await(
                    manager.prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(projectNumber)
                            .build()
                    ),
                    60,
                    TimeUnit.SECONDS
                ).also { provider = it }
            }
            Tasks.await(
                resolved.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build()
                ),
                30,
                TimeUnit.SECONDS
            ).token()
        } catch (e: Exception) {
            synchronized(this) { provider = null }
            throw ApiFailure(503, "App integrity verification is temporarily unavailable")
        }
    }
}
