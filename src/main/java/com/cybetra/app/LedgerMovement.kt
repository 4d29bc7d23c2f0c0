/*
 * Holds a cents delta with its transaction id, type, wallet type and creation-time text.
 */
package com.cybetra.app

data class LedgerMovement(
    val transactionId: Long,
    val type: String,
    val walletType: String,
    val deltaCents: Long,
    val createdAt: String
)
