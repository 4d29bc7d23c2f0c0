/*
 * Fetches a captcha challenge and publishes the outcome through Compose state holders. The busy
 * flag is set for the whole call and cleared in finally. A CaptchaRequired exception still
 * supplies a challenge and message, while any other exception shows a localized network error.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun requestCaptcha(
    api: AuthApi,
    flow: String,
    activityContext: Context,
    isBusy: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
    languageCode: MutableState<String>,
    captchaChallenge: MutableState<CaptchaChallenge?>,
    isError: MutableState<Boolean>,
    message: MutableState<String?>
) {
    isBusy.value = true
    try {
        // For example, registerMode true with flow "coins" requests action "register" with
        // presentation "coins".
        val requestFlow = if (registerMode.value) "register" else "login"
        captchaChallenge.value = api.issueCaptcha(
            action = requestFlow,
            presentation = flow,
            locale = languageCode.value
        )
        // Success clears any earlier message and error flag.
        message.value = null
        isError.value = false
    } catch (e: CaptchaRequired) {
        captchaChallenge.value = e.challenge
        message.value = e.message
        // A plain captcha prompt is shown as information, not as an error
        isError.value = e.errorCode != "CAPTCHA_REQUIRED"
    } catch (_: Exception) {
        message.value = activityContext.getString(R.string.network_error)
        isError.value = true
    } finally {
        // Runs on every exit path, so the busy flag cannot stay set after an exception.
        isBusy.value = false
    }
}
