/*
 * Immutable value grouping video-surf module settings: an on/off flag, watch-time bounds in
 * seconds, a parallel-session cap and playback-stop rules.
 */
package com.cybetra.app

data class VideoSurfSettings(
    val moduleEnabled: Boolean,
    val commissionBps: Int,
    val minRewardMicros: Long,
    val minWatchSeconds: Int,
    val maxWatchSeconds: Int,
    val autoAdvanceEnabled: Boolean,
    val maxParallelSessions: Int,
    val pauseStopsTimer: Boolean,
    val stopOnPlaybackLoss: Boolean,
    val antifraudEnabled: Boolean,
)
