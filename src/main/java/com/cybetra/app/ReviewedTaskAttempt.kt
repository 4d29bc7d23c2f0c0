package com.cybetra.app

// One row of the task history. Blank or "null" dates, notes and appeal fields are null;
// rewardMicros holds micros.
data class ReviewedTaskAttempt(
    val id: Long,
    val status: String,
    val title: String,
    val categoryName: String,
    val submittedAt: String,
    val reviewedAt: String?,
    val reviewNote: String?,
    val rewardMicros: Long,
    val isTest: Boolean,
    val appealStatus: String?,
    val appealReason: String?,
    val appealReviewNote: String?,
    val canAppeal: Boolean,
    val revisionRequested: Boolean,
)
