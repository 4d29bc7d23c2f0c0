package com.cybetra.app

/** Next-video result. */
data class VideoSurfNext(
    val taskId: Long,
    val campaignId: Long,
    val videoCampaignId: Long,
    val title: String,
    val description: String,
    val videoUrl: String,
    val requiredWatchSeconds: Int,
    val maxPlaybackRate: Float,
    val allowPause: Boolean,
    val rewardMicros: Long,
    val feeMicros: Long,
    val totalCostMicros: Long,
    val isTest: Boolean
)
