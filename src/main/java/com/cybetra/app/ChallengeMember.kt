/*
 * Holds a challenge member's username and its approved field as an Int, compared by value.
 */
package com.cybetra.app

data class ChallengeMember(val username: String, val approved: Int)
