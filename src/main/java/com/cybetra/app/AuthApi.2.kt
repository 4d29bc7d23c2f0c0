package com.cybetra.app

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AuthApi(
  val installationId: String,
) {
  private companion object {
    /**
     * Shared by every AuthApi instance, so refreshes from all instances run one at a time.
     */
    val refreshGate = Mutex()
    /**
     * Keyed by the refresh token that was sent and holding the tokens it was exchanged for;
     * entries are never removed here.
     */
    val rotatedByRefresh = mutableMapOf<String, ApiTokens>()
  }

  suspend fun verifyLoginChallenge(
    challengeToken: String,
    code: String,
  ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
    val data = request(
      "POST",
      "auth/totp/verify",
      JSONObject()
        .put("challenge_token", challengeToken)
        .put("code", code)
        .put("device_name", "Android app")
        .put("installation_id", installationId),
    ).getJSONObject("data")
    val tokens = data.toTokens()
    // Uses the account from the verify response when present, otherwise fetches it with the new
    // access token.
    val account = data.optJSONObject("account")?.toAccount() ?: getAccount(tokens.accessToken)
    account to tokens
  }

  suspend fun restore(tokens: ApiTokens): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
    try {
      return@withContext getAccount(tokens.accessToken) to tokens
    } catch (error: ApiFailure) {
      // Only a 401 leads to a refresh; any other failure reaches the caller.
      if (error.status != 401) throw error
    }
    // A refresh token rotates once; concurrent restores reuse the tokens of the first refresh.
    refreshGate.withLock {
      // A refresh token that was already exchanged is not sent again; its stored tokens are
      // reused.
      rotatedByRefresh[tokens.refreshToken]?.let { cached ->
        return@withLock getAccount(cached.accessToken) to cached
      }
      val refreshed = request(
        "POST",
        "auth/refresh",
        JSONObject()
          .put("refresh_token", tokens.refreshToken)
          .put("device_name", "Android app")
          .put("installation_id", installationId),
      ).getJSONObject("data").toTokens()
      // Stored before the account fetch, so the exchanged tokens stay reusable even if that fetch
      // fails.
      rotatedByRefresh[tokens.refreshToken] = refreshed
      return@withLock getAccount(refreshed.accessToken) to refreshed
    }
  }

  suspend fun logout(tokens: ApiTokens): JSONObject = withContext(Dispatchers.IO) {
    request("POST", "auth/logout", accessToken = tokens.accessToken)
  }

  suspend fun walletBalances(accessToken: String): WalletBalances = withContext(Dispatchers.IO) {
    val data = request("GET", "wallet/balances", accessToken = accessToken).getJSONObject("data")
    val balances = data.getJSONObject("balances")
    // Any other currency, precision or source fails here with IllegalArgumentException.
    require(
      data.getString("currency") == "USD" &&
        data.getInt("precision") == 2 &&
        data.getString("source") == "ledger",
    )
    WalletBalances(
      balances.getMoneyMicros("available_cents"),
      balances.getMoneyMicros("advertising_cents"),
      balances.getMoneyMicros("reserved_cents"),
      balances.getMoneyMicros("referral_cents"),
    )
  }

  suspend fun transferReferralBalance(
    accessToken: String,
    amountMicros: Long,
    destination: String,
    transferId: String,
  ): JSONObject = withContext(Dispatchers.IO) {
    request(
      method = "POST",
      path = "wallet/transfers",
      body = JSONObject()
        .put("amount_cents", amountMicros)
        .put("destination", destination)
        .put("client_request_id", transferId),
      accessToken = accessToken,
    ).getJSONObject("data")
  }

  suspend fun walletHistory(accessToken: String): List<LedgerMovement> = withContext(Dispatchers.IO) {
    val data = request("GET", "wallet/history", accessToken = accessToken).getJSONObject("data")
    require(
      data.getString("currency") == "USD" &&
        data.getInt("precision") == 2 &&
        data.getString("source") == "ledger",
    )
    val items = data.getJSONArray("items")
    // Movements keep the order of the items array.
    List(items.length()) { index ->
      val item = items.getJSONObject(index)
      LedgerMovement(
        item.getLong("transaction_id"),
        item.getString("type"),
        item.getString("wallet_type"),
        item.getMoneyMicros("delta_cents"),
        item.getString("created_at"),
      )
    }
  }

}
