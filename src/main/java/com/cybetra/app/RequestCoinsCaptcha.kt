package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun requestCoinsCaptcha(
    api: AuthApi,
    activityContext: Context,
    isBusy: MutableState<Boolean>,
    languageCode: MutableState<String>,
    captchaChallenge: MutableState<CaptchaChallenge?>,
    isError: MutableState<Boolean>,
    message: MutableState<String?>
) {
    isBusy.value = true
    try {
        // Always requested under the register flow with the coins surface, regardless of mode.
        // Success leaves any earlier message in place; only the error flag is reset.
        captchaChallenge.value = api.issueCaptcha(
            action = "register",
            presentation = "coins",
            locale = languageCode.value
        )
        isError.value = false
    } catch (e: CaptchaRequired) {
        captchaChallenge.value = e.challenge
        message.value = e.message
        isError.value = true
    } catch (_: Exception) {
        message.value = activityContext.getString(R.string.network_error)
        isError.value = true
    } finally {
        isBusy.value = false
    }
}
