/*
 * Pairs a challenge invite id with the invited username and its status, compared by value.
 */
package com.cybetra.app

data class ChallengeInvite(val id: Long, val username: String, val status: String)
