/*
 * Sends a POST to wallet/referral-transfer that moves a positive number of referral micros to the
 * available or advertising balance, and returns the server's JSON.
 */
package com.cybetra.app

import org.json.JSONObject

internal class TransferReferralBalanceRequest(
    private val amountMicros: Long,
    private val destination: String,
    private val transferId: String,
    private val api: AuthApi,
    private val accessToken: String,
) {
    suspend operator fun invoke(): JSONObject {
        // Any other destination, or a zero or negative amount, throws IllegalArgumentException
        // before any request is made.
        require(amountMicros > 0 && destination in setOf("available", "advertising"))
        val body = JSONObject()
            .put("amount_micros", amountMicros)
            .put("destination", destination)
            .put("transfer_id", transferId)
        return api.request(
            "POST",
            "wallet/referral-transfer",
            body,
            accessToken,
        )
    }
}
