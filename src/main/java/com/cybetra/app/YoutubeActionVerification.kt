/*
 * Immutable pair of a category code and a reward in micros.
 */
package com.cybetra.app

data class YoutubeActionVerification(
    val categoryCode: String,
    val rewardMicros: Long
)
