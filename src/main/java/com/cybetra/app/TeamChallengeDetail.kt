/*
 * Holds one team challenge as an immutable value: its texts, goal, prize, verification and timer
 * settings, team size limits, the viewer's team and session, and lists of questions, teams and
 * actions.
 */
package com.cybetra.app

/**
 * As a data class it compares by all fields and offers copy(); membersMax and myTeamId may be
 * null, so readers must handle their absence.
 */
data class TeamChallengeDetail(
    val id: Long,
    val title: String,
    val summary: String,
    val description: String,
    val instructions: String,
    val rules: String,
    val status: String,
    val goal: Int,
    val prizeLabel: String,
    val personalMicros: Long,
    val verification: String,
    val timerSeconds: Int,
    val targetUrl: String,
    val membersMin: Int,
    val membersMax: Int?,
    val allowClosed: Boolean,
    val canCreateTeam: Boolean,
    val myTeamId: Long?,
    val myApproved: Int,
    val sessionId: Long,
    val activeSeconds: Int,
    val questions: List<ChallengeQuestion>,
    val teams: List<ChallengeTeamRow>,
    val actions: List<ChallengeActionRow>,
)
