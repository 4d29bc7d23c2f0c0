/*
 * Holds one challenge action's id, status, proof URL and reject reason, compared by value.
 */
package com.cybetra.app

data class ChallengeActionRow(
    val id: Long, val status: String, val proofUrl: String, val rejectReason: String
)
