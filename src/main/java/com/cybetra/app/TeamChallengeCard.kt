package com.cybetra.app

// One team challenge in the list; prizeLabel is already formatted and personalReward holds micros.
data class TeamChallengeCard(
    val id: Long,
    val title: String,
    val summary: String,
    val status: String,
    val goalCount: Int,
    val progress: Int,
    val teams: Int,
    val prizeLabel: String,
    val personalReward: Long,
    val verificationKind: String,
    val endsAt: String,
)
