/*
 * Holds a question's text and its ordered list of answer choices, compared by value.
 */
package com.cybetra.app

data class ChallengeQuestion(val question: String, val choices: List<String>)
