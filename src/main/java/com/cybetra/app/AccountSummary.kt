/*
 * Immutable snapshot of an account's daily earnings, career level progress, daily bonus state, VIP
 * status and referral counts.
 */
package com.cybetra.app

/**
 * Earnings today are whole cents, but the withdrawal limit and bonus cash are USD strings; only
 * dailyStreak has a default (null).
 */
data class AccountSummary(
    val earnedTodayCents: Long,
    val approvedTasksToday: Int,
    val careerPoints: Double,
    val levelName: String?,
    val dailyWithdrawalLimitUsd: String?,
    val nextLevelName: String?,
    val pointsToNextLevel: Double?,
    val dailyBonusEnabled: Boolean,
    val dailyCareerBonusToday: Boolean,
    val dailyCareerBonusClaimable: Boolean,
    val dailyCareerBonusPoints: Double,
    val dailyCareerBonusCashUsd: String,
    val vipActive: Boolean,
    val referralCode: String,
    val referralLink: String,
    val directReferrals: Int,
    val verifiedReferrals: Int,
    val activeReferrals: Int,
    val referralLevels: List<ReferralLevelSummary>,
    val dailyStreak: DailyStreak? = null
)
