/*
 * Sends credentials to auth/login and returns the account paired with its tokens. When the server
 * asks for a TOTP code, it throws LoginChallengeRequired with the challenge token instead.
 */
package com.cybetra.app

import org.json.JSONArray
import org.json.JSONObject

suspend fun AuthApi.loginStep(
    login: String,
    password: String,
    locale: String = "ru",
    captchaToken: String? = null,
    captchaAnswer: List<String> = emptyList()
): Pair<Account, ApiTokens> {
    // Control and zero-width characters are stripped from both fields, but only the login also
    // loses non-breaking spaces and outer whitespace.
    val cleanLogin = login
        .replace("\u00A0", "")
        .replace(Regex("[\\u0000\\r\\n\\uFEFF\\u200B\\u200C\\u200D\\u2060]"), "")
        .trim()
    val cleanPassword = password
        .replace(Regex("[\\u0000\\r\\n\\uFEFF\\u200B\\u200C\\u200D\\u2060]"), "")
    val body = JSONObject()
        .put("login", cleanLogin)
        .put("password", cleanPassword)
        .put("device_name", "Android app")
        .put("installation_id", installationId)
        .put("locale", locale)
    // Captcha fields are sent only with a non-blank token, and an empty answer list then goes out
    // as [].
    if (!captchaToken.isNullOrBlank()) {
        body.put("captcha_token", captchaToken)
        body.put("captcha_answer", JSONArray(captchaAnswer))
    }
    val data = request("POST", "auth/login", body).getJSONObject("data")
    if (data.optBoolean("requires_totp")) {
        throw LoginChallengeRequired(data.getString("challenge_token"))
    }
    val tokens = data.toTokens()
    val account = data.optJSONObject("account")?.toAccount() ?: getAccount(tokens.accessToken)
    return account to tokens
}
