/*
 * Immutable snapshot of surf timing progress, with optional quiz, phase and captcha fields that
 * default to absent.
 */
package com.cybetra.app

data class SurfProgress(
    val activeSeconds: Int,
    val requiredSeconds: Int,
    val ready: Boolean,
    val quizScorePercent: Int? = null,
    val quizAttemptsRemaining: Int? = null,
    val phase: String? = null,
    val captchaQuestion: String? = null,
    val quizAnswers: List<Any> = emptyList(),
)
