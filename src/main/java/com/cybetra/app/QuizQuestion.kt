/*
 * Quiz question with its choices; by default it is single_choice and worth one point.
 */
package com.cybetra.app

data class QuizQuestion(
    val question: String,
    val choices: List<String>,
    val type: String = "single_choice",
    val hint: String = "",
    val sourceUrl: String = "",
    val points: Int = 1
)
