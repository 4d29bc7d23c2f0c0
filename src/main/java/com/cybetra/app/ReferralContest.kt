package com.cybetra.app

/**
 * One referral contest: its status, end time as text, total prize in cents, prizes and standings.
 */
data class ReferralContest(
    val id: Long,
    val title: String,
    val referrerName: String,
    val role: String,
    val status: String,
    val endsAt: String,
    val prizeTotalCents: Long,
    val prizes: List<ContestPrize>,
    val standings: List<ContestStanding>
)
