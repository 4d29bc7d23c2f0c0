package com.cybetra.app

/**
 * A task attempt.
 */
data class TaskAttempt(
    val id: Long,
    val status: String,
    val deadlineAt: String,
    val rewardCents: Long,
    val evidenceIds: List<Long> = emptyList(),
    val interactionProgress: SurfProgress? = null,
    val quizScorePercent: Int? = null,
    val quizAttemptsRemaining: Int? = null,
    val reviewNote: String? = null,
    val revisionRequested: Boolean = false,
    val errorCode: String? = null,
    /** Null when the credit outcome is unknown. */
    val credited: Boolean? = null,
    val testNoPayout: Boolean = false,
    val interaction: InteractionConfig? = null,
)
