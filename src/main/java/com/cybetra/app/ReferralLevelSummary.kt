package com.cybetra.app

/**
 * Counts for one referral level: total, verified and active.
 */
data class ReferralLevelSummary(
    val level: Int,
    val total: Int,
    val verified: Int,
    val active: Int
)
