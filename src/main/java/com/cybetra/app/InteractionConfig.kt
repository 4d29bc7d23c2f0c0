/*
 * Read-only description of one interaction: kind, url, host, content, required active seconds,
 * question, and optional choices, quiz questions, pass percentage (default 100) and extras.
 */
package com.cybetra.app

data class InteractionConfig(
    val kind: String,
    val url: String,
    val host: String,
    val content: String,
    val minimumActiveSeconds: Int,
    val question: String,
    val choices: List<String> = emptyList(),
    val questions: List<QuizQuestion> = emptyList(),
    val minimumCorrectPercent: Int = 100,
    val educationalText: String = "",
    val additionalUrls: List<String> = emptyList(),
    val previewTitle: String = "",
    val previewImage: String = "",
    val searchQuery: String = ""
)
