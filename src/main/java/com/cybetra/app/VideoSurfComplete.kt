package com.cybetra.app

/** Complete session result. */
data class VideoSurfComplete(
    val sessionId: Long,
    val status: String,
    val rewardMicros: Long,
    val feeMicros: Long,
    val payoutStatus: String,
    val alreadyPaid: Boolean
)
