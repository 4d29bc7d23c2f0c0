/*
 * Groups a captcha's token, action, difficulty, presentation, instruction, expiry time and its
 * items.
 */
package com.cybetra.app

data class CaptchaChallenge(
    val token: String,
    val action: String,
    val difficulty: String,
    val presentation: String,
    val instruction: String,
    val expiresAt: Long,
    val items: List<CaptchaItem>
)
