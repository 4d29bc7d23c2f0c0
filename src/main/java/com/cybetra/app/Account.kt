/*
 * Immutable account record; profileReadyForEarning defaults to false when omitted.
 */
package com.cybetra.app

data class Account(
    val id: Long,
    val username: String,
    val email: String,
    val emailVerified: Boolean,
    val profileReadyForEarning: Boolean = false
)
