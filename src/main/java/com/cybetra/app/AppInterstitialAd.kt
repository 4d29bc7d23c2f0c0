/*
 * Immutable description of one interstitial ad for a session, with a cost in micros and a
 * 10-second default duration.
 */
package com.cybetra.app

data class AppInterstitialAd(
    val sessionId: String,
    val title: String,
    val body: String,
    val url: String,
    val buttonLabel: String,
    val costMicros: Long,
    val durationSeconds: Int = 10,
    val isHouseAd: Boolean = false,
    val imageUrl: String = "",
)
