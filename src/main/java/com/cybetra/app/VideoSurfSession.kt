/*
 * Holds one video-surf session's details; on dispose, VideoSurfDisposable hands it to
 * cancelVideoSurfSession, which sends its sessionId.
 */
package com.cybetra.app

data class VideoSurfSession(
    val sessionId: Long,
    val attemptId: Long,
    val taskId: Long,
    val title: String,
    val videoUrl: String,
    val requiredWatchSeconds: Int,
    val rewardMicros: Long,
    val feeMicros: Long,
    val maxPlaybackRate: Float,
    val allowPause: Boolean,
    val isTest: Boolean,
)
