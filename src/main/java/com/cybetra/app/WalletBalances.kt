/*
 * Immutable value holding four wallet balances as Long cent amounts.
 */
package com.cybetra.app

data class WalletBalances(
    val availableCents: Long,
    val advertisingCents: Long,
    val reservedCents: Long,
    val referralCents: Long
)
