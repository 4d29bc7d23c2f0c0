package com.cybetra.app

/** Heartbeat result. */
data class VideoSurfHeartbeat(
    val sessionId: Long,
    val watchedSeconds: Int,
    val requiredWatchSeconds: Int,
    val ready: Boolean,
    val isPlaying: Boolean
)
