/*
 * Wraps a JSON-over-HTTP backend in typed suspend calls for sign-in, wallet, tasks, video surfing,
 * ads and team challenges. Most public methods switch to Dispatchers.IO, build a route and an
 * optional JSON body, and pass them to request. request opens an HttpURLConnection under baseUrl,
 * adds the bearer token and the installation header, and throws ApiFailure or CaptchaRequired
 * unless the status is 2xx and the envelope has success true. Callers usually read the envelope's
 * "data" and map it through the private JSONObject extensions near the end of the class. The
 * access tokens every authenticated call needs come from login, register, verifyLoginChallenge or
 * restore, and restore shares a process-wide mutex and rotation map held in the companion object.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.sync.withLock
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/**
 * Every route is appended to baseUrl after its trailing slash is trimmed. installationId is sent
 * as a header only when it is not blank, but it goes into the verify and refresh bodies as given,
 * even when empty.
 */
class AuthApi(
    context: Context,
    internal val baseUrl: String = "https://app.example/api/v1/",
    internal val installationId: String = ""
) {
    private val integrityAttestor = PlayIntegrityAttestor(context)

    /**
     * The build's own version code and name go to the server as query parameters. They are also
     * the fallbacks, so a response without latest_version_code or latest_version_name reports the
     * installed version as the latest one.
     */
    suspend fun appVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        val verifiedVersionCode = BuildConfig.VERSION_CODE
        val verifiedVersionName = BuildConfig.VERSION_NAME
        // Without encoding, a version name with a space or "&" would break the query. A space, for
        // example, becomes %20.
        val encodedVersionName = Uri.encode(verifiedVersionName)
        val path = "app/version?version_code=$verifiedVersionCode" +
            "&version_name=$encodedVersionName"
        val data = request("GET", path).getJSONObject("data")
        val rawDownloadUrl = data.optString("download_url")
        // Relative download paths are resolved against the API host.
        val downloadUrl = rawDownloadUrl.takeIf {
            it.startsWith("/")
        }?.let { relativePath ->
            val configuredBaseUri = Uri.parse(baseUrl)
            configuredBaseUri.buildUpon()
                .encodedPath(relativePath)
                .clearQuery()
                .build()
                .toString()
        } ?: rawDownloadUrl
        // Only HTTPS links are accepted; plain HTTP only in debug builds.
        val safeDownloadUrl = downloadUrl.takeIf { url ->
            url.startsWith("https://") || (BuildConfig.DEBUG && url.startsWith("http://"))
        } ?: ""
        // downloadSha256 is kept only when it is exactly 64 hex characters and becomes ""
        // otherwise. The two booleans read false when missing, and releaseNotes reads "".
        AppVersionInfo(
            latestVersionCode = data.optInt(
                "latest_version_code",
                verifiedVersionCode
            ),
            latestVersionName = data.optString(
                "latest_version_name",
                verifiedVersionName
            ),
            updateAvailable = data.optBoolean("update_available"),
            forceUpdate = data.optBoolean("force_update"),
            downloadUrl = safeDownloadUrl,
            downloadSha256 = data.optString("download_sha256")
                .takeIf { it.matches(Regex("[a-fA-F0-9]{64}")) }.orEmpty(),
            releaseNotes = data.optString("release_notes")
        )
    }

    /**
     * Returns "" whenever a check fails, so callers can treat an empty string as "no ad page".
     * unit_id must be 4 to 12 digits with no leading zero: "1234" passes, while "0123" and "123"
     * fail. page_path must be exactly "/aads".
     */
    suspend fun adsPageUrl(): String = withContext(Dispatchers.IO) {
        val data = request("GET", "ads/banner").getJSONObject("data")
        val unitId = data.optString("unit_id")
        if (!unitId.matches(Regex("[1-9][0-9]{3,11}")) ||
            data.optString("page_path") != "/aads"
        ) {
            return@withContext ""
        }
        // The page always lives at /aads on the origin of baseUrl, whatever path baseUrl carries;
        // query and fragment are cleared before the checks below.
        val configuredBaseUri = Uri.parse(baseUrl)
        val pageUri = configuredBaseUri.buildUpon()
            .encodedPath("/aads")
            .clearQuery()
            .fragment(null)
            .build()
        val scheme = pageUri.scheme.orEmpty().lowercase(Locale.ROOT)
        val host = pageUri.host.orEmpty().lowercase(Locale.ROOT)
        if (host.isEmpty() ||
            pageUri.path != "/aads" ||
            (scheme != "https" && !(BuildConfig.DEBUG && scheme == "http"))
        ) {
            return@withContext ""
        }
        // The unit id goes into the fragment, giving something like …/aads#1234. HTTP clients do
        // not send the fragment to the server, so it stays with the page that reads it.
        pageUri.buildUpon()
            .fragment(unitId)
            .build()
            .toString()
    }

    /**
     * A missing count reads 0 through optInt, and a negative value from the server is clamped up
     * to 0.
     */
    suspend fun onlineCount(accessToken: String): Int = withContext(Dispatchers.IO) {
        request("GET", "presence/online", accessToken = accessToken)
            .getJSONObject("data")
            .optInt("count")
            .coerceAtLeast(0)
    }

    /**
     * Only moves the download onto the IO dispatcher and hands every argument to
     * downloadLatestApkStep, returning its result as is. The default onProgress ignores every
     * update.
     */
    suspend fun downloadLatestApk(
        cacheDirectory: File,
        expectedSha256: String,
        onProgress: suspend (
            phase: AppUpdatePhase,
            downloadedBytes: Long,
            totalBytes: Long
        ) -> Unit = { _, _, _ -> }
    ): File? = withContext(Dispatchers.IO) {
        downloadLatestApkStep(
            expectedSha256 = expectedSha256,
            cacheDirectory = cacheDirectory,
            onProgress = onProgress
        )
    }

    /**
     * Runs loginStep on the IO dispatcher. Without a captcha the token is null and the answer list
     * is empty; locale defaults to "uk".
     */
    suspend fun login(
        login: String,
        password: String,
        captchaToken: String? = null,
        captchaAnswer: List<String> = emptyList(),
        locale: String = "uk"
    ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
        loginStep(
            login = login,
            password = password,
            locale = locale,
            captchaToken = captchaToken,
            captchaAnswer = captchaAnswer
        )
    }

    /**
     * account is sent even when empty, so the body always carries all four keys. The response's
     * data is parsed by toCaptcha, which needs token and items.
     */
    suspend fun issueCaptcha(
        action: String,
        presentation: String,
        locale: String,
        account: String = ""
    ): CaptchaChallenge = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", action)
            .put("presentation", presentation)
            .put("locale", locale)
            .put("account", account)
        request("POST", "auth/captcha", body).getJSONObject("data").toCaptcha()
    }

    /**
     * rules is always sent as true and device_name as a fixed label. The captcha answer goes out
     * as a JSON array of strings in the order given.
     */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirmation: String,
        captchaToken: String,
        captchaAnswer: List<String>,
        locale: String
    ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("username", username)
            .put("email", email)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("rules", true)
            .put("locale", locale)
            .put("device_name", "Android app")
            .put("captcha_token", captchaToken)
            .put("captcha_answer", JSONArray(captchaAnswer))
        // toTokens uses getString and getInt, so a response without access_token, refresh_token or
        // expires_in fails with a JSONException instead of returning partial tokens.
        val data = request("POST", "auth/register", body).getJSONObject("data")
        val tokens = data.toTokens()
        // Falls back to fetching the account when the response omits it.
        val account = data.optJSONObject("account")?.toAccount()
            ?: getAccount(tokens.accessToken)
        account to tokens
    }

  suspend fun verifyLoginChallenge(
    challengeToken: String,
    code: String,
  ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
    // Finishes a two-step login by trading the challenge token and one-time code for tokens. Like
    // refresh, it sends the device label and installationId in the body.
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
    val account = data.optJSONObject("account")?.toAccount() ?: getAccount(tokens.accessToken)
    account to tokens
  }

  /**
   * Tries the stored access token first and refreshes only when the server rejects it with 401.
   * The result is the account together with whichever token pair turned out to be valid, which may
   * be a new pair.
   */
  suspend fun restore(tokens: ApiTokens): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
    try {
      return@withContext getAccount(tokens.accessToken) to tokens
    } catch (error: ApiFailure) {
      // Any other ApiFailure status is rethrown. Exceptions that are not ApiFailure, such as I/O
      // or JSON errors, are not caught here and propagate as well.
      if (error.status != 401) throw error
    }
    // A refresh token rotates once; concurrent restores reuse the tokens of the first refresh.
    refreshGate.withLock {
      // The map is keyed by the old refresh token. A second restore holding the same stale pair
      // waits on the mutex and then reuses the pair the first one obtained, instead of spending an
      // already used refresh token again.
      rotatedByRefresh[tokens.refreshToken]?.let { cached ->
        return@withLock getAccount(cached.accessToken) to cached
      }
      // The refresh call sends no access token, only the refresh token in the body.
      val refreshed = request(
        "POST",
        "auth/refresh",
        JSONObject()
          .put("refresh_token", tokens.refreshToken)
          .put("device_name", "Android app")
          .put("installation_id", installationId),
      ).getJSONObject("data").toTokens()
      // The new pair is stored before the account lookup, so it stays recorded even if that lookup
      // then throws.
      rotatedByRefresh[tokens.refreshToken] = refreshed
      return@withLock getAccount(refreshed.accessToken) to refreshed
    }
  }

  /**
   * Returns the whole envelope, not just data.
   */
  suspend fun logout(tokens: ApiTokens): JSONObject = withContext(Dispatchers.IO) {
    request("POST", "auth/logout", accessToken = tokens.accessToken)
  }

  /**
   * require throws IllegalArgumentException unless the amounts are USD ledger values with
   * precision 2. A missing currency, precision or source key fails earlier with a JSONException.
   */
  suspend fun walletBalances(accessToken: String): WalletBalances = withContext(Dispatchers.IO) {
    val data = request("GET", "wallet/balances", accessToken = accessToken).getJSONObject("data")
    val balances = data.getJSONObject("balances")
    require(
      data.getString("currency") == "USD" &&
        data.getInt("precision") == 2 &&
        data.getString("source") == "ledger",
    )
    // The four amounts are passed by position in this order: available, advertising, reserved and
    // referral, each read through getMoneyMicros from its *_cents key.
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
    // Builds a TransferReferralBalanceRequest with this client and the token, invokes it, and
    // returns the data object of its result.
    TransferReferralBalanceRequest(amountMicros, destination, transferId, this@AuthApi, accessToken)()
      .getJSONObject("data")
  }

  /**
   * Applies the same USD, precision and ledger check as walletBalances. Each item must have all
   * five fields, so one malformed item fails the whole list.
   */
  suspend fun walletHistory(accessToken: String): List<LedgerMovement> = withContext(Dispatchers.IO) {
    val data = request("GET", "wallet/history", accessToken = accessToken).getJSONObject("data")
    require(
      data.getString("currency") == "USD" &&
        data.getInt("precision") == 2 &&
        data.getString("source") == "ledger",
    )
    val items = data.getJSONArray("items")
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

    /**
     * The language is placed into the query without encoding and the token is passed positionally.
     * All money here goes through getMoneyMicros.
     */
    suspend fun accountSummary(accessToken: String, language: String): AccountSummary = withContext(Dispatchers.IO) {
        val data = request("GET", "me/summary?locale=$language", null, accessToken).getJSONObject("data")
        // Amounts below are only understood as USD with two decimal places.
        require(data.getString("currency") == "USD" && data.getInt("precision") == 2)
        // career is required; level and next_level are optional and leave their derived fields
        // null when absent.
        val career = data.getJSONObject("career")
        val level = career.optJSONObject("level")
        val nextLevel = career.optJSONObject("next_level")
        // Missing referral sections become empty objects, so counts read 0 and the code and link
        // read "" instead of failing.
        val referral = data.optJSONObject("referral") ?: JSONObject()
        val directReferral = referral.optJSONObject("direct") ?: JSONObject()
        val levelSummaries = referral.optJSONObject("levels") ?: JSONObject()
        // Always produces exactly five levels, looked up under the string keys "1" to "5". For
        // example, levels {"1":{"total":3}} gives level 1 with total 3 and levels 2 to 5 with
        // zeros.
        val levels = (1..5).map { order ->
            val item = levelSummaries.optJSONObject(order.toString()) ?: JSONObject()
            ReferralLevelSummary(
                level = order,
                total = item.optInt("total"),
                verified = item.optInt("verified"),
                active = item.optInt("active")
            )
        }
        val dailyBonus = data.optJSONObject("daily_bonus")
        val dailyCareerBonus = data.optJSONObject("daily_career_bonus")
        // The streak is null unless the object exists and enabled is true; a streak sent with
        // enabled false is dropped entirely.
        val dailyStreak = data.optJSONObject("daily_streak")
            ?.takeIf { it.optBoolean("enabled") }
            ?.let { streak ->
                val daysArray = streak.optJSONArray("days") ?: JSONArray()
                // A missing days array gives an empty list. Each entry must be an object, or
                // getJSONObject throws.
                val days = (0 until daysArray.length()).map { index ->
                    val day = daysArray.getJSONObject(index)
                    DailyStreakDay(
                        day = day.optInt("day"),
                        rewardMicros = day.optLong("reward_micros"),
                        current = day.optBoolean("current"),
                        done = day.optBoolean("done")
                    )
                }
                // Defaults are day 1 and 10 required actions. coerceAtLeast(1) turns a server
                // value of 0 or below into 1.
                DailyStreak(
                    day = streak.optInt("day", 1),
                    actionsDone = streak.optInt("actions_done"),
                    actionsRequired = streak.optInt("actions_required", 10).coerceAtLeast(1),
                    rewardMicros = streak.optLong("reward_micros"),
                    claimable = streak.optBoolean("claimable"),
                    claimedToday = streak.optBoolean("claimed_today"),
                    streakCount = streak.optInt("streak_count"),
                    days = days
                )
            }
        val vip = data.optJSONObject("vip")
        // org.json's optString returns the text "null" for a JSON null, so the withdrawal limit
        // filters that string out. careerPoints is NaN when points is missing, and a missing
        // daily_career_bonus object falls back to 3.0 points and "0.02" USD.
        AccountSummary(
            earnedTodayCents = getMoneyMicros(data, "earned_today_cents"),
            approvedTasksToday = data.getInt("approved_tasks_today"),
            careerPoints = career.optDouble("points"),
            levelName = level?.optString("name")?.takeIf { it.isNotBlank() },
            dailyWithdrawalLimitUsd = level?.optString("daily_withdrawal_limit_usd")
                ?.takeIf { it.isNotBlank() && it != "null" },
            nextLevelName = nextLevel?.optString("name")?.takeIf { it.isNotBlank() },
            pointsToNextLevel = nextLevel?.optDouble("points_remaining"),
            dailyBonusEnabled = dailyBonus?.optString("status") == "enabled",
            dailyCareerBonusToday = dailyCareerBonus?.optBoolean("claimed_today") ?: false,
            dailyCareerBonusClaimable = dailyCareerBonus?.optBoolean("claimable") ?: false,
            dailyCareerBonusPoints = dailyCareerBonus?.optDouble("points") ?: 3.0,
            dailyCareerBonusCashUsd = dailyCareerBonus?.optString("cash_usd") ?: "0.02",
            vipActive = vip?.optBoolean("active") ?: false,
            referralCode = referral.optString("code"),
            referralLink = referral.optString("link"),
            directReferrals = directReferral.optInt("total"),
            verifiedReferrals = directReferral.optInt("verified"),
            activeReferrals = directReferral.optInt("active"),
            referralLevels = levels,
            dailyStreak = dailyStreak
        )
    }

    /**
     * A POST with no body and no Content-Type; only the data object of the reply is returned.
     */
    suspend fun claimDailyCareerBonus(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "me/daily-career-bonus/claim", null, accessToken).getJSONObject("data")
    }

    /**
     * Same shape as claimDailyCareerBonus, for the streak reward.
     */
    suspend fun claimDailyStreak(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "me/daily-streak/claim", null, accessToken).getJSONObject("data")
    }

    suspend fun transferAdvertisingBalance(
        accessToken: String,
        amountMicros: Long,
        transferId: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // The amount is sent in micros under amount_micros, together with the caller's
        // transfer_id. The whole envelope is returned.
        request(
            "POST",
            "wallet/advertising-transfer",
            JSONObject()
                .put("amount_micros", amountMicros)
                .put("transfer_id", transferId),
            accessToken
        )
    }

    suspend fun notifications(accessToken: String, language: String): Pair<List<UserNotification>, Int> = withContext(Dispatchers.IO) {
        // The language goes into the query unencoded. title and body are required for every item,
        // and unread_count defaults to 0.
        val data = request("GET", "notifications?locale=$language", null, accessToken).getJSONObject("data")
        val items = data.getJSONArray("items")
        val notifications = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            UserNotification(
                id = item.getLong("id"),
                title = item.getString("title"),
                body = item.getString("body"),
                createdAt = item.optString("created_at"),
                readAt = item.optString("read_at").takeIf { !it.isNullOrBlank() && it != "null" }
            )
        }
        notifications to data.optInt("unread_count")
    }

        // Сервер может не вернуть рекламу, тогда результат null.
        suspend fun nextAppInterstitial(accessToken: String): AppInterstitialAd? = withContext(Dispatchers.IO) {
        // A missing or null "ad" returns null at once. The other fields are read only when an ad
        // is present, and session_id, title, body and url are required.
        val item = request("GET", "app/interstitial/next", null, accessToken).getJSONObject("data").optJSONObject("ad") ?: return@withContext null
        // durationSeconds defaults to 10 and is clamped to 1 through 120, so 0 becomes 1 and 300
        // becomes 120. costMicros defaults to 0, and the button label has a fixed default.
        AppInterstitialAd(
            sessionId = item.getString("session_id"), title = item.getString("title"), body = item.getString("body"), url = item.getString("url"),
            buttonLabel = item.optString("button_label", "Перейти"), costMicros = item.optLong("cost_micros"), durationSeconds = item.optInt("duration_seconds", 10).coerceIn(1, 120),
            imageUrl = item.optString("image_url")
        )
    }
        // Относительный путь дополняется адресом API; пустой путь даёт null.
        // LoadAppInterstitialImage.kt's loadAppInterstitialImage is the checked loader for ad images.
        suspend fun loadAppInterstitialImageFromUrl(imagePath: String): Bitmap? = withContext(Dispatchers.IO) {
        // Returns null for a blank path without opening a connection.
        if (imagePath.isBlank()) return@withContext null
        // Any path starting with "http" (so also "https") is used as is. Other paths are appended
        // to the origin of baseUrl with no separator added.
        val url = URL(if (imagePath.startsWith("http")) imagePath else Uri.parse(baseUrl).let { "${it.scheme}://${it.encodedAuthority}" } + imagePath)
        // Uses its own 8 s connect and 10 s read timeouts and does not go through request, so no
        // token, installation header or envelope check is applied. decodeStream gives null for
        // data it cannot decode.
        val conn = (url.openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 10000 }
        // The connection is closed in finally whether decoding succeeds or the stream throws.
        try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
    }

        /**
         * Reports that the ad of this session was shown; the whole envelope is returned.
         */
        suspend fun recordAppInterstitialImpression(accessToken: String, sessionId: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "app/interstitial/impression", JSONObject().put("session_id", sessionId), accessToken)
    }

        /**
         * Reports a click on the ad of this session, with the same shape as the impression call.
         */
        suspend fun recordAppInterstitialClick(accessToken: String, sessionId: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "app/interstitial/click", JSONObject().put("session_id", sessionId), accessToken)
    }

        /**
         * Sends an empty JSON object so the POST carries a body and a JSON Content-Type.
         */
        suspend fun markNotificationsRead(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "notifications/read-all", JSONObject(), accessToken)
    }

        /**
         * The route is passed to request unchanged, so the caller supplies the full relative path.
         * Returns the whole response; AdministrationContestData.kt's administrationContestData
         * checks the route and returns its "data".
         */
        suspend fun administrationContestResponse(accessToken: String, route: String): JSONObject = withContext(Dispatchers.IO) {
        request("GET", route, null, accessToken)
    }

        /**
         * Both prizes and leaderboard are optional and default to empty lists. id is the only
         * required field of a contest, and prize_total_cents goes through getMoneyMicros.
         */
        suspend fun referralContests(accessToken: String): List<ReferralContest> = withContext(Dispatchers.IO) {

        val items = request("GET", "referral/contests", null, accessToken)
            .getJSONObject("data")
            .getJSONArray("items")

        buildList {

            for (index in 0 until items.length()) {

                val item = items.getJSONObject(index)

                val prizes = item.optJSONArray("prizes") ?: JSONArray()

                val responses = item.optJSONArray("leaderboard") ?: JSONArray()

                add(
                    ReferralContest(
                        id = item.getLong("id"),
                        title = item.optString("title"),
                        referrerName = item.optString("referrer_name"),
                        role = item.optString("my_role"),
                        status = item.optString("status"),
                        endsAt = item.optString("ends_at"),
                        prizeTotalCents = item.getMoneyMicros("prize_total_cents"),

                        prizes = buildList {

                            for (prizeIndex in 0 until prizes.length()) {

                                val prize = prizes.getJSONObject(prizeIndex)

                                add(
                                    ContestPrize(
                                        place = prize.optInt("place"),
                                        prizeCents = prize.getMoneyMicros("prize_cents"),

                                        // Пустое имя или строка "null" означают, что победителя нет.
                                        winnerName = prize.optString("winner_name")
                                            .takeIf { it.isNotBlank() && it != "null" },

                                        approvedTaskCount =
                                            if (prize.has("approved_task_count") && !prize.isNull("approved_task_count")) {
                                                prize.optInt("approved_task_count")
                                            } else {
                                                null
                                            }
                                    )
                                )
                            }
                        },

                        standings = buildList {

                            // Each leaderboard entry becomes a standing. Missing fields read 0 or
                            // "" rather than failing.
                            for (resultIndex in 0 until responses.length()) {

                                val result = responses.getJSONObject(resultIndex)

                                add(
                                    ContestStanding(
                                        place = result.optInt("place"),
                                        username = result.optString("username"),
                                        approvedTaskCount = result.optInt("approved_task_count")
                                    )
                                )
                            }
                        }
                    )
                )
            }
        }
    }

        /**
         * A shortcut for the first catalog page with no filters and the default "newest" sort.
         * Pagination data is discarded.
         */
        suspend fun tasks(
        accessToken: String,
        language: String
    ): List<EarningTask> {

        return tasksPage(
            accessToken = accessToken,
            language = language,
            page = 1,
            query = ""
        ).items
    }

        // Пустые и неположительные фильтры в запрос не попадают.
        suspend fun tasksPage(
        accessToken: String,
        language: String,
        page: Int = 1,
        query: String = "",

        categoryId: Long? = null,

        minRewardCents: Long? = null,
        maxRewardCents: Long? = null,

        minTimeMinutes: Int? = null,
        maxTimeMinutes: Int? = null,

        repeatable: Boolean? = null,
        sort: String? = "newest",
        taskType: String? = null,
        taskId: String = "",
        advertiser: String = "",
        website: String = "",
        verificationMode: String? = null

    ): TaskCatalogPage = withContext(Dispatchers.IO) {
        // page, language and sort are always sent. A null sort is sent as an empty value, so the
        // query still has "sort=".
        val params = mutableListOf(
            "page" to page.toString(),
            "language" to language,
            "sort" to sort.orEmpty()
        )

        query.trim().takeIf(String::isNotBlank)?.let {
            params += "q" to it
        }
        // Zero and negative numbers are treated like null and left out; for example,
        // minRewardCents 0 adds nothing.
        categoryId?.takeIf { it > 0L }?.let { params += "category_id" to it.toString() }
        minRewardCents?.takeIf { it > 0L }?.let { params += "min_reward_cents" to it.toString() }
        maxRewardCents?.takeIf { it > 0L }?.let { params += "max_reward_cents" to it.toString() }
        minTimeMinutes?.takeIf { it > 0 }?.let { params += "min_minutes" to it.toString() }
        maxTimeMinutes?.takeIf { it > 0 }?.let { params += "max_minutes" to it.toString() }
        // Only null is left out here, so false is sent as "repeatable=false".
        repeatable?.let { params += "repeatable" to it.toString() }
        taskType?.takeIf { it.isNotBlank() }?.let { params += "task_type" to it }
        taskId.trim().takeIf { it.isNotBlank() }?.let { params += "task_id" to it }
        advertiser.trim().takeIf { it.isNotBlank() }?.let { params += "advertiser" to it }
        website.trim().takeIf { it.isNotBlank() }?.let { params += "website" to it }
        verificationMode?.takeIf { it.isNotBlank() }?.let { params += "verification_mode" to it }

        // URLEncoder encodes spaces as "+", so a query of "web design" becomes q=web+design. The
        // values are encoded here, but the names are fixed and need no encoding.
        val requestPath = "tasks?" + params.joinToString("&") { (name, value) ->
            "$name=${java.net.URLEncoder.encode(value, "UTF-8")}"
        }
        val data = request("GET", requestPath, null, accessToken).getJSONObject("data")
        val items = data.getJSONArray("items")
        // pagination itself is required. hasMore compares page with pages: page 2 of 3 gives true,
        // while page 3 of 3 gives false.
        val pagination = data.getJSONObject("pagination")

        // If pagination fields are missing, the page is the requested page, perPage is the number
        // of items returned and the page count is 1, so there are no more pages.
        TaskCatalogPage(
            page = pagination.optInt("page", page),
            perPage = pagination.optInt("per_page", items.length()),
            hasMore = pagination.optInt("page", page) < pagination.optInt("pages", 1),
            items = items.toEarningTasks()
        )
    }

        suspend fun surfingTasks(
        accessToken: String,
        availableOnly: Boolean = true,
        automatic: Boolean = false
    ): List<EarningTask> = withContext(Dispatchers.IO) {
        // automatic takes precedence, so automatic true selects the automatic list even when
        // availableOnly is true.
        val path = when {
            automatic -> "exchange/tasks/surfings/automatic"
            availableOnly -> "exchange/tasks/surfings/available"
            else -> "exchange/tasks/surfings/participating"
        }
        request("GET", path, null, accessToken)
            .getJSONObject("data").getJSONArray("items").toEarningTasks()
    }

        /**
         * This endpoint returns the task array directly as data, not wrapped in items.
         */
        suspend fun youtubeTasks(accessToken: String): List<EarningTask> = withContext(Dispatchers.IO) {
        request("GET", "youtube/available", null, accessToken).getJSONArray("data").toEarningTasks()
    }

    /**
     * The route prefix is chosen by automatic: "autosurf/start" or "surf/start". The task id goes
     * in the body.
     */
    suspend fun startSurf(accessToken: String, taskId: Long, automatic: Boolean = false): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "${if (automatic) "autosurf" else "surf"}/start", JSONObject().put("task_id", taskId), accessToken).getJSONObject("data").toTaskAttempt()
    }

    suspend fun earningCategories(
        language: String,
        accessToken: String? = null
    ): List<EarningCategory> = withContext(Dispatchers.IO) {
        // The token is optional; with null, request sends no Authorization headers. The language
        // is inserted unencoded.
        val data = request(
            method = "GET",
            route = "earning/categories?locale=$language",
            accessToken = accessToken
        ).getJSONArray("data")
        // Every category must have id, code, name and sort_order, or the whole call throws. The
        // server's order is kept.
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    EarningCategory(
                        id = item.getLong("id"),
                        code = item.getString("code"),
                        name = item.getString("name"),
                        sortOrder = item.getInt("sort_order")
                    )
                )
            }
        }
    }


    suspend fun taskTypeCategories(language: String): List<TaskTypeCategory> = withContext(Dispatchers.IO) {
        // Unlike the other locale queries, this one encodes the language with Uri.encode, and it
        // is sent without a token.
        val data = request("GET", "task/categories?locale=${Uri.encode(language)}").getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(TaskTypeCategory(item.getLong("id"), item.getString("code"), item.getString("name")))
            }
        }
    }

    /**
     * The optional texts treat "", blanks and the JSON-null text "null" as absent. can_appeal
     * defaults to 1, so a missing flag means an appeal is allowed, while is_test must be exactly
     * 1.
     */
    suspend fun taskHistory(accessToken: String, language: String): List<ReviewedTaskAttempt> = withContext(Dispatchers.IO) {
        val data = request("GET", "attempts/history?locale=$language", accessToken = accessToken).getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    ReviewedTaskAttempt(
                        id = item.getLong("id"),
                        status = item.getString("status"),
                        title = item.getString("title"),
                        categoryName = item.optString("category_name"),
                        submittedAt = item.optString("submitted_at"),
                        reviewedAt = item.optString("reviewed_at").takeIf { it.isNotBlank() && it != "null" },
                        reviewNote = item.optString("review_note").takeIf { it.isNotBlank() && it != "null" },
                        rewardMicros = item.getMoneyMicros("reward_cents"),
                        isTest = item.optInt("is_test") == 1,
                        appealStatus = item.optString("appeal_status").takeIf { it.isNotBlank() && it != "null" },
                        appealReason = item.optString("appeal_reason").takeIf { it.isNotBlank() && it != "null" },
                        appealReviewNote = item.optString("appeal_review_note").takeIf { it.isNotBlank() && it != "null" },
                        canAppeal = item.optInt("can_appeal", 1) == 1,
                        revisionRequested = item.optBoolean("revision_requested", false)
                    )
                )
            }
        }
    }

    suspend fun activeAttempt(accessToken: String, language: String): Pair<EarningTask, TaskAttempt>? = withContext(Dispatchers.IO) {
        // A null or missing data means no active attempt. Otherwise this makes up to three
        // requests: the attempt itself, its evidence ids, and saved quiz answers.
        val data = request("GET", "attempts/active?locale=$language", accessToken = accessToken)
            .optJSONObject("data") ?: return@withContext null
        // The data object describes the task, so the attempt's own fields come from attempt_id and
        // attempt_status instead of id and status.
        val attempt = TaskAttempt(
            id = data.getLong("attempt_id"),
            status = data.getString("attempt_status"),
            deadlineAt = data.optString("deadline_at"),
            rewardCents = data.getMoneyMicros("reward_cents"),
            reviewNote = data.optString("review_note").takeIf { it.isNotBlank() && it != "null" },
            revisionRequested = data.optBoolean("revision_requested", false)
        )
        val progressJson = data.optJSONObject("interaction_progress")
        val interactionConfig = data.optJSONObject("interaction")?.toInteractionConfig()
        // Evidence and saved quiz answers are optional; a failed lookup falls back to an empty list.
        val evidenceIds = runCatching {
            val evidence = request("GET", "attempts/${attempt.id}/evidence", accessToken = accessToken).getJSONObject("data")
            val ids = evidence.getJSONArray("evidence_ids")
            (0 until ids.length()).map { ids.getLong(it) }
        }.getOrDefault(emptyList())
        // Saved answers are fetched only for interactions whose kind is "tests"; any other kind,
        // or no interaction, gives an empty list.
        val quizAnswers = if (interactionConfig?.kind == "tests") {
            runCatching {
                val progress = request("GET", "attempts/${attempt.id}/quiz-progress", accessToken = accessToken).getJSONObject("data")
                val answers = progress.getJSONArray("answers")
                (0 until answers.length()).map { index ->
                    val value = answers.opt(index)
                    // Each stored answer keeps its shape. For example, [2, ["a","b"], null]
                    // becomes "2", the list ["a","b"] and null.
                    when {
                        value == null || value == JSONObject.NULL -> null
                        value is JSONArray -> (0 until value.length()).map { optionIndex -> value.optString(optionIndex) }
                        else -> value.toString()
                    }
                }
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // The task keeps the parsed interaction config. The attempt gets the evidence ids and,
        // when interaction_progress exists, a progress object whose null answers turn back into
        // JSONObject.NULL.
        data.toEarningTask().copy(interaction = interactionConfig) to attempt.copy(
            evidenceIds = evidenceIds,
            interactionProgress = progressJson?.let {
                // ready is worked out here rather than read from the response. With
                // active_seconds 45 and minimum_active_seconds 60 it is false. When both are
                // missing, 0 >= 0 makes it true.
                SurfProgress(
                    activeSeconds = it.optInt("active_seconds"),
                    requiredSeconds = it.optInt("minimum_active_seconds"),
                    ready = it.optInt("active_seconds") >= it.optInt("minimum_active_seconds"),
                    quizScorePercent = if (it.has("quiz_score_percent") && !it.isNull("quiz_score_percent")) it.optInt("quiz_score_percent") else null,
                    quizAttemptsRemaining = if (it.has("quiz_attempts_remaining") && !it.isNull("quiz_attempts_remaining")) it.optInt("quiz_attempts_remaining") else null,
                    phase = it.optString("phase").takeIf(String::isNotBlank),
                    captchaQuestion = it.optString("captcha_question").takeIf(String::isNotBlank),
                    quizAnswers = quizAnswers.map { answer -> answer ?: JSONObject.NULL }
                )
            }
        )
    }

    /**
     * Returns the authorization URL; a response without a url fails with a JSONException.
     */
    suspend fun youtubeOauthUrl(accessToken: String): String = withContext(Dispatchers.IO) {
        request("GET", "me/youtube/oauth", accessToken = accessToken)
            .getJSONObject("data")
            .getString("url")
    }

    /**
     * A missing youtube field reads "", which callers can treat as no linked account.
     */
    suspend fun youtubeAccount(accessToken: String): String = withContext(Dispatchers.IO) {
        request("GET", "me/social-accounts", accessToken = accessToken)
            .getJSONObject("data")
            .optString("youtube")
    }

    /**
     * Returns the value the server stored, which may differ from the URL sent.
     */
    suspend fun saveYoutubeAccount(accessToken: String, youtubeUrl: String): String = withContext(Dispatchers.IO) {
        request("POST", "me/social-accounts", JSONObject().put("youtube", youtubeUrl), accessToken)
            .getJSONObject("data")
            .optString("youtube")
    }

    /**
     * Returns the server's category code and the reward read through getMoneyMicros. An empty body
     * is sent so the POST carries JSON.
     */
    suspend fun verifyYoutubeAction(accessToken: String, attemptId: Long): YoutubeActionVerification = withContext(Dispatchers.IO) {
        val data = request(
            method = "POST",
            route = "attempts/$attemptId/youtube-action/verify",
            body = JSONObject(),
            accessToken = accessToken
        ).getJSONObject("data")
        YoutubeActionVerification(
            data.optString("category_code"),
            data.getMoneyMicros("reward_cents")
        )
    }

    /**
     * Opens an attempt for the task. The reply's data must carry id and status for toTaskAttempt.
     */
    suspend fun startTask(accessToken: String, taskId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "tasks/$taskId/start", JSONObject(), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    /**
     * Same as startTask, but the task id goes in the body of youtube/start.
     */
    suspend fun startYoutube(accessToken: String, taskId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "youtube/start", JSONObject().apply { put("task_id", taskId) }, accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    /**
     * Returns the envelope; the result type is inferred from request.
     */
    suspend fun cancelAttempt(accessToken: String, attemptId: Long) = withContext(Dispatchers.IO) {
        request("POST", "attempts/$attemptId/cancel", JSONObject(), accessToken)
    }

    /**
     * Unlike the progress in activeAttempt, ready comes straight from the server here, and the
     * minimum is read from required_seconds. Missing fields give 0 and false.
     */
    suspend fun interactionHeartbeat(accessToken: String, attemptId: Long, visible: Boolean): SurfProgress = withContext(Dispatchers.IO) {
        val data = request(
            method = "POST",
            route = "attempts/$attemptId/interaction/heartbeat",
            body = JSONObject().apply { put("visible", visible) },
            accessToken = accessToken
        ).getJSONObject("data")
        SurfProgress(
            data.optInt("active_seconds"),
            data.optInt("required_seconds"),
            data.optBoolean("ready")
        )
    }

    /**
     * Mirrors startSurf's route choice, so the same automatic flag should be used to start and to
     * complete one attempt.
     */
    suspend fun completeSurf(accessToken: String, attemptId: Long, automatic: Boolean): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", if (automatic) "autosurf/complete" else "surf/complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    /**
     * Completes a letter-visit attempt, identified by attempt_id in the body.
     */
    suspend fun completeLetterVisit(accessToken: String, attemptId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "letters/visit-complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    suspend fun cancelSurf(
        accessToken: String,
        attemptId: Long,
        automatic: Boolean = false,
        failureCode: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // failure_code is added only when it is given, so a plain cancel sends attempt_id alone.
        request(
            method = "POST",
            route = if (automatic) "autosurf/cancel" else "surf/cancel",
            body = JSONObject()
                .put("attempt_id", attemptId)
                .also { body -> failureCode?.let { body.put("failure_code", it) } },
            accessToken = accessToken,
        )
    }

    /**
     * Missing settings keys take the defaults in toVideoSurfSettings, so even an empty data object
     * yields settings with the module enabled.
     */
    suspend fun videoSurfSettings(accessToken: String): VideoSurfSettings = withContext(Dispatchers.IO) {
        request("GET", "video-surfing/settings", accessToken = accessToken).getJSONObject("data").toVideoSurfSettings()
    }

    suspend fun videoSurfAvailable(accessToken: String): VideoSurfNext? = withContext(Dispatchers.IO) {
        val data = request("GET", "video-surfing/available", accessToken = accessToken).getJSONObject("data")
        // org.json's isNull is also true for a missing key, so both an absent and a null "next"
        // give null.
        if (data.isNull("next")) null else data.getJSONObject("next").toVideoSurfNext()
    }

    /**
     * The POST has no body. The session fields are parsed by toVideoSurfSession, which requires
     * the ids, the URL and the amounts.
     */
    suspend fun videoSurfStart(accessToken: String): VideoSurfSession = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/start", accessToken = accessToken).getJSONObject("data").toVideoSurfSession()
    }

    suspend fun videoSurfHeartbeat(
        accessToken: String,
        sessionId: Long,
        isPlaying: Boolean,
        watchedSeconds: Int,
        playbackRate: Float? = null,
    ): VideoSurfHeartbeat = withContext(Dispatchers.IO) {
        // playback_rate is sent as a double, and only when a rate is given.
        request(
            method = "POST",
            route = "video-surfing/$sessionId/heartbeat",
            body = JSONObject()
                .put("is_playing", isPlaying)
                .put("watched_seconds", watchedSeconds)
                .also { body -> playbackRate?.let { body.put("playback_rate", it.toDouble()) } },
            accessToken = accessToken,
        ).getJSONObject("data").toVideoSurfHeartbeat()
    }

    /**
     * Marks the session complete; toVideoSurfComplete requires session_id, status and
     * reward_micros.
     */
    suspend fun videoSurfComplete(accessToken: String, sessionId: Long): VideoSurfComplete = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/$sessionId/complete", accessToken = accessToken).getJSONObject("data").toVideoSurfComplete()
    }

    /**
     * Returns the envelope as is.
     */
    suspend fun videoSurfCancel(accessToken: String, sessionId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/$sessionId/cancel", accessToken = accessToken)
    }

    suspend fun videoSurfNext(accessToken: String): VideoSurfNext? = withContext(Dispatchers.IO) {
        val data = request("GET", "video-surfing/next", accessToken = accessToken).getJSONObject("data")
        // Requires available to be true as well as a non-null next.
        if (!data.optBoolean("available") || data.isNull("next")) null else data.getJSONObject("next").toVideoSurfNext()
    }

    suspend fun completeInteraction(
        accessToken: String,
        attemptId: Long,
        answer: String,
    ): TaskAttempt = withContext(Dispatchers.IO) {
        // Shares its route with completeQuiz; this variant sends one text answer instead of an
        // answers array.
        request(
            "POST",
            "attempts/$attemptId/interaction/complete",
            JSONObject().put("answer", answer),
            accessToken
        ).getJSONObject("data").toTaskAttempt()
    }

    /**
     * Completes a YouTube attempt identified by attempt_id in the body.
     */
    suspend fun completeYoutube(accessToken: String, attemptId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "youtube/complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    // ── YouTube availability report ──────────────────────────────────────────

    suspend fun reportYoutubeUnavailable(accessToken: String, attemptId: Long, reasonCode: String): JSONObject = withContext(Dispatchers.IO) {
        // Sends the attempt id and the caller's reason code; returns the envelope.
        request("POST", "youtube/unavailable", JSONObject().put("attempt_id", attemptId).put("reason_code", reasonCode), accessToken)
    }

    // ── Quiz: submit ─────────────────────────────────────────────────────────

    suspend fun completeQuiz(accessToken: String, attemptId: Long, answers: List<Any?>): TaskAttempt = withContext(Dispatchers.IO) {
        // List answers become JSON arrays, so multi-choice answers are sent as arrays and other
        // values are put as they are.
        val arr = JSONArray()
        answers.forEach { ans ->
            arr.put(if (ans is List<*>) JSONArray(ans) else ans)
        }
        val body = JSONObject().put("answers", arr)
        request("POST", "attempts/$attemptId/interaction/complete", body, accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    // ── Quiz: progress checkpoint ────────────────────────────────────────────

    suspend fun saveQuizProgress(accessToken: String, attemptId: Long, answers: List<Any?>): JSONObject = withContext(Dispatchers.IO) {
        // Unlike completeQuiz, null answers are mapped explicitly to JSONObject.NULL, so
        // unanswered positions keep their place in the array.
        val arr = JSONArray()
        answers.forEach { ans ->
            arr.put(
                when (ans) {
                    null -> JSONObject.NULL
                    is List<*> -> JSONArray(ans)
                    else -> ans
                }
            )
        }
        request("POST", "attempts/$attemptId/quiz-progress", JSONObject().put("answers", arr), accessToken)
    }

    // ── Text evidence submission ─────────────────────────────────────────────

    suspend fun submitTextEvidence(accessToken: String, attemptId: Long, evidence: String, controlWord: Boolean = false): TaskAttempt = withContext(Dispatchers.IO) {
        // Runs submitTextEvidenceWork on the IO dispatcher with the arguments reordered, and
        // returns its TaskAttempt.
        submitTextEvidenceWork(evidence, controlWord, attemptId, accessToken)
    }

    // ── Appeal ───────────────────────────────────────────────────────────────

    suspend fun appealTask(accessToken: String, attemptId: Long, reason: String): JSONObject = withContext(Dispatchers.IO) {
        // The reason is trimmed before it is sent.
        request("POST", "attempts/$attemptId/appeal", JSONObject().put("reason", reason.trim()), accessToken)
    }

    // ── Evidence upload ───────────────────────────────────────────────────────

    suspend fun uploadTaskEvidence(context: Context, accessToken: String, attemptId: Long, uri: Uri, onProgress: (Int) -> Unit = {}): Long = withContext(Dispatchers.IO) {
        // Runs uploadTaskEvidenceWork on the IO dispatcher; progress values reach onProgress as
        // ints.
        uploadTaskEvidenceWork(context, uri, attemptId, accessToken, onProgress)
    }

    suspend fun deleteTaskEvidence(accessToken: String, attemptId: Long, evidenceId: Long): JSONObject = withContext(Dispatchers.IO) {
        // Deletion uses POST with an empty JSON body rather than the DELETE method.
        request("POST", "attempts/$attemptId/evidence/$evidenceId/delete", JSONObject(), accessToken)
    }

    // ── Parsing helpers ──────────────────────────────────────────────────────

    internal suspend fun getAccount(accessToken: String): Account =
        request("GET", "me", accessToken = accessToken).getJSONObject("data").toAccount()

    /**
     * The fifth value is true only when a profile object exists and all five fields pass filled.
     * The email counts as verified when email_verified_at is present and not null.
     */
    internal fun JSONObject.toAccount(): Account {
        val profile = optJSONObject("profile")
        return Account(
            getLong("id"),
            getString("username"),
            getString("email"),
            !isNull("email_verified_at"),
            profile?.let {
                it.filled("display_name") &&
                    it.filled("gender") &&
                    it.filled("date_of_birth") &&
                    it.filled("country") &&
                    it.filled("city")
            } == true
        )
    }

    /**
     * A key counts as filled only when its trimmed text is neither empty nor "null". For example,
     * "  " and JSON null both fail, while "Kyiv" passes.
     */
    private fun JSONObject.filled(key: String): Boolean = has(key) && !isNull(key) && optString(key).trim().let { it.isNotEmpty() && it != "null" }

    /**
     * items is required and every item must have an id. presentation defaults to "coins" and
     * expires_at to 0.
     */
    private fun JSONObject.toCaptcha(): CaptchaChallenge {
        val arr = getJSONArray("items")
        return CaptchaChallenge(
            getString("token"),
            optString("action"),
            optString("difficulty"),
            optString("presentation", "coins"),
            optString("instruction"),
            optLong("expires_at"),
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                CaptchaItem(
                    item.getString("id"),
                    item.optString("label"),
                    item.optString("symbol"),
                    item.optString("symbol_label"),
                    item.optString("rim"),
                    item.optString("rim_label"),
                    item.optInt("value")
                )
            }
        )
    }

    /**
     * All three fields are required, and expires_in is read as an Int.
     */
    internal fun JSONObject.toTokens() = ApiTokens(
        getString("access_token"),
        getString("refresh_token"),
        getInt("expires_in")
    )

    /**
     * title, description, instructions and time_limit_minutes are required. categoryName defaults
     * to "Other", verificationMode to "advertiser" and executionMode to "single", and the optional
     * counts are null when missing or null.
     */
    private fun JSONObject.toEarningTask() = EarningTask(
        id = getLong("id"),
        title = getString("title"),
        description = getString("description"),
        instructions = getString("instructions"),
        rewardCents = if (has("reward_micros") && !isNull("reward_micros") || has("reward_cents") && !isNull("reward_cents")) getMoneyMicros(this, "reward_cents") else 0L,
        timeLimitMinutes = getInt("time_limit_minutes"),
        categoryId = optLong("category_id"),
        categoryCode = optString("category_code"),
        categoryName = optString("category_name", "Other"),
        isTest = optInt("is_test") == 1,
        interaction = optJSONObject("interaction")?.toInteractionConfig(),
        difficulty = optString("difficulty").takeIf { it.isNotBlank() && it != "null" },
        availableSlots = if (has("available_slots") && !isNull("available_slots")) optInt("available_slots") else null,
        verificationMode = optString("verification_mode", "advertiser"),
        executionMode = optString("execution_mode", "single"),
        publishedAt = optString("published_at").takeIf { it.isNotBlank() && it != "null" },
        testQuestionCount = if (has("test_question_count") && !isNull("test_question_count")) optInt("test_question_count") else null,
        testPassingScore  = if (has("test_passing_score") && !isNull("test_passing_score")) optInt("test_passing_score") else null,
        testMaxAttempts   = if (has("test_max_attempts") && !isNull("test_max_attempts")) optInt("test_max_attempts") else null
    )

    /**
     * Every element must be an object; one bad element fails the whole list.
     */
    internal fun JSONArray.toEarningTasks() = (0 until length()).map { getJSONObject(it).toEarningTask() }

    /**
     * Each question defaults to type single_choice and 1 point. The config defaults to 30 minimum
     * active seconds and 100 percent required correct.
     */
    private fun JSONObject.toInteractionConfig(): InteractionConfig {
        val questions = optJSONArray("questions")?.let { array ->
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                val choices = item.optJSONArray("choices")?.let { choiceArray ->
                    List(choiceArray.length()) { choiceArray.optString(it) }
                } ?: emptyList()
                QuizQuestion(
                    item.optString("question"),
                    choices,
                    item.optString("type", "single_choice"),
                    item.optString("hint"),
                    item.optString("source_url"),
                    item.optInt("points", 1),
                )
            }
        } ?: emptyList()
        val additionalUrls = optJSONArray("additional_urls")?.let { array ->
            List(array.length()) { array.optString(it) }
        } ?: emptyList()
        // A single-question config may only carry the list of questions; fall back to the first one.
        val question = optString("question").ifBlank { questions.firstOrNull()?.question ?: "" }
        // Top-level choices win. Without them, the first question's choices are used, and with no
        // questions the list is empty.
        val choices = optJSONArray("choices")?.let { array ->
            List(array.length()) { array.optString(it) }
        } ?: questions.firstOrNull()?.choices ?: emptyList()
        return InteractionConfig(
            optString("kind"),
            optString("url"),
            optString("host"),
            optString("content"),
            optInt("minimum_active_seconds", 30),
            question,
            choices,
            questions,
            optInt("minimum_correct_percent", 100),
            optString("educational_text"),
            additionalUrls,
            optString("preview_title"),
            optString("preview_image"),
            optString("search_query"),
        )
    }

    /**
     * id and status are required. The reward is read through getMoneyMicros only when
     * reward_micros or reward_cents is present and not null, and is 0 otherwise.
     */
    internal fun JSONObject.toTaskAttempt(): TaskAttempt {
        val hasReward = (has("reward_micros") && !isNull("reward_micros")) ||
            (has("reward_cents") && !isNull("reward_cents"))
        // error_code is preferred, with code as the fallback. Blank values and the text "null"
        // leave errorCode null.
        val errorCode = optString("error_code", optString("code"))
        return TaskAttempt(
            id = getLong("id"),
            status = getString("status"),
            deadlineAt = optString("deadline_at"),
            rewardCents = if (hasReward) getMoneyMicros("reward_cents") else 0L,
            quizScorePercent = if (has("quiz_score_percent") && !isNull("quiz_score_percent")) {
                optInt("quiz_score_percent")
            } else {
                null
            },
            quizAttemptsRemaining = if (has("quiz_attempts_remaining") && !isNull("quiz_attempts_remaining")) {
                optInt("quiz_attempts_remaining")
            } else {
                null
            },
            errorCode = errorCode.takeIf { it.isNotBlank() && it != "null" },
            credited = if (has("credited") && !isNull("credited")) optBoolean("credited") else null,
            testNoPayout = optBoolean("test_no_payout", false),
            interaction = optJSONObject("interaction")?.toInteractionConfig(),
        )
    }

    /**
     * Every field is optional and passed by position, so the default order must match the
     * VideoSurfSettings constructor.
     */
    private fun JSONObject.toVideoSurfSettings(): VideoSurfSettings = VideoSurfSettings(
        optBoolean("module_enabled", true),
        optInt("commission_bps", 2000),
        optLong("min_reward_micros", 100000L),
        optInt("min_watch_seconds", 10),
        optInt("max_watch_seconds", 300),
        optBoolean("auto_advance_enabled", true),
        optInt("max_parallel_sessions_per_user", 1),
        optBoolean("pause_stops_timer", true),
        optBoolean("stop_on_playback_loss", true),
        optBoolean("antifraud_enabled", true),
    )

    /**
     * Ids, video_url, required seconds and all three amounts are required. The playback rate
     * defaults to 1.0 and is narrowed to Float.
     */
    private fun JSONObject.toVideoSurfNext(): VideoSurfNext = VideoSurfNext(
        getLong("task_id"),
        getLong("campaign_id"),
        getLong("video_campaign_id"),
        optString("title"),
        optString("description"),
        getString("video_url"),
        getInt("required_watch_seconds"),
        optDouble("max_playback_rate", 1.0).toFloat(),
        optBoolean("allow_pause", true),
        getLong("reward_micros"),
        getLong("fee_micros"),
        getLong("total_cost_micros"),
        optBoolean("is_test", false),
    )

    /**
     * Fields are positional, and the amounts are required like the ids.
     */
    private fun JSONObject.toVideoSurfSession(): VideoSurfSession = VideoSurfSession(
        getLong("session_id"),
        getLong("attempt_id"),
        getLong("task_id"),
        optString("title"),
        getString("video_url"),
        getInt("required_watch_seconds"),
        getLong("reward_micros"),
        getLong("fee_micros"),
        optDouble("max_playback_rate", 1.0).toFloat(),
        optBoolean("allow_pause", true),
        optBoolean("is_test", false),
    )

    /**
     * ready is required here, unlike is_playing, which defaults to false.
     */
    internal fun JSONObject.toVideoSurfHeartbeat(): VideoSurfHeartbeat = VideoSurfHeartbeat(
        getLong("session_id"),
        getInt("watched_seconds"),
        getInt("required_watch_seconds"),
        getBoolean("ready"),
        optBoolean("is_playing", false),
    )

    /**
     * fee_micros defaults to 0 and payout_status to "none".
     */
    private fun JSONObject.toVideoSurfComplete(): VideoSurfComplete = VideoSurfComplete(
        getLong("session_id"),
        getString("status"),
        getLong("reward_micros"),
        optLong("fee_micros", 0L),
        optString("payout_status", "none"),
        optBoolean("already_paid", false),
    )

    /**
     * items is required. Each card needs an id, and its prize label is built by prizeLabel.
     */
    suspend fun teamChallenges(accessToken: String): List<TeamChallengeCard> = withContext(Dispatchers.IO) {
        val items = request("GET", "team-challenges", accessToken = accessToken)
            .getJSONObject("data")
            .getJSONArray("items")
        List(items.length()) { items.getJSONObject(it).toChallengeCard() }
    }

    /**
     * Loads one challenge and its questions, teams and the user's actions.
     */
    suspend fun teamChallenge(accessToken: String, id: Long): TeamChallengeDetail = withContext(Dispatchers.IO) {
        request("GET", "team-challenges/$id", accessToken = accessToken)
            .getJSONObject("data")
            .toChallengeDetail()
    }

    suspend fun createChallengeTeam(
        accessToken: String,
        challengeId: Long,
        name: String,
        description: String,
        joinMode: String,
        memberLimit: Int?,
        rulesAccepted: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        // member_limit is omitted when null rather than sent as JSON null.
        val body = JSONObject()
            .put("name", name)
            .put("description", description)
            .put("join_mode", joinMode)
            .put("rules_accepted", rulesAccepted)
        if (memberLimit != null) {
            body.put("member_limit", memberLimit)
        }
        request("POST", "team-challenges/$challengeId/teams", body, accessToken)
    }

    suspend fun joinChallengeTeam(
        accessToken: String,
        teamId: Long,
        rulesAccepted: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The rules acceptance is sent with the join request.
        request(
            "POST",
            "team-challenges/teams/$teamId/join",
            JSONObject().put("rules_accepted", rulesAccepted),
            accessToken,
        )
    }

    /**
     * Leaves the challenge; the envelope is returned.
     */
    suspend fun leaveChallenge(accessToken: String, challengeId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/$challengeId/leave", JSONObject(), accessToken)
    }

    suspend fun submitChallengeAction(
        accessToken: String,
        challengeId: Long,
        proofUrl: String,
        comment: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The proof URL and comment are sent as given, without trimming.
        request(
            "POST",
            "team-challenges/$challengeId/actions",
            JSONObject().put("proof_url", proofUrl).put("comment", comment),
            accessToken,
        )
    }

    /**
     * Returns the new appeal's id; uploadChallengeAppealFile takes such an id to attach a file.
     */
    suspend fun appealChallengeAction(accessToken: String, actionId: Long, reason: String): Long = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/actions/$actionId/appeal", JSONObject().put("reason", reason), accessToken)
            .getJSONObject("data")
            .getLong("appeal_id")
    }
    /**
     * Runs uploadChallengeAppealFileInner on the IO dispatcher and returns nothing.
     */
    suspend fun uploadChallengeAppealFile(context: Context, accessToken: String, appealId: Long, uri: Uri): Unit =
        withContext(Dispatchers.IO) { uploadChallengeAppealFileInner(context, uri, appealId, accessToken) }

    /**
     * Opens a timed session and returns its id, which beat and finish then take.
     */
    suspend fun beginChallengeSession(accessToken: String, challengeId: Long): Long = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/$challengeId/session", JSONObject(), accessToken).getJSONObject("data").getLong("session_id")
    }

    /**
     * Each beat returns the active seconds as the server counts them.
     */
    suspend fun beatChallengeSession(accessToken: String, sessionId: Long): Int = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/sessions/$sessionId/beat", JSONObject(), accessToken).getJSONObject("data").getInt("active_seconds")
    }

    /**
     * Ends the session; the envelope is returned.
     */
    suspend fun finishChallengeSession(accessToken: String, sessionId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/sessions/$sessionId/finish", JSONObject(), accessToken)
    }

    /**
     * Answers are sent as a JSON array of strings in question order.
     */
    suspend fun submitChallengeTest(accessToken: String, challengeId: Long, answers: List<String>): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/$challengeId/test", JSONObject().put("answers", JSONArray(answers)), accessToken)
    }

    /**
     * Loads one team page for the given team id.
     */
    suspend fun challengeTeam(accessToken: String, teamId: Long): ChallengeTeamPage = withContext(Dispatchers.IO) {
        request("GET", "team-challenges/teams/$teamId", accessToken = accessToken).getJSONObject("data").toChallengeTeamPage()
    }

    /**
     * The invite names the member by username.
     */
    suspend fun inviteChallengeMember(accessToken: String, teamId: Long, username: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/teams/$teamId/invites", JSONObject().put("username", username), accessToken)
    }

    /**
     * Revokes an invite by its id.
     */
    suspend fun revokeChallengeInvite(accessToken: String, inviteId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/invites/$inviteId/revoke", JSONObject(), accessToken)
    }

    /**
     * The boolean is sent as the decision text "accept" or "decline", together with the rules
     * flag.
     */
    suspend fun respondChallengeInvite(accessToken: String, inviteId: Long, accept: Boolean, rulesAccepted: Boolean): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/invites/$inviteId/respond", JSONObject()
            .put("decision", if (accept) "accept" else "decline")
            .put("rules_accepted", rulesAccepted), accessToken)
    }

    /**
     * "other" prizes show their free text. Every other kind is formatted from prize_micros, and
     * advertising prizes get a " · ads" suffix.
     */
    private fun JSONObject.prizeLabel(): String = when (optString("prize_kind")) {
        "other" -> optString("prize_text")
        "advertising" -> "${formatUsdMicros(optLong("prize_micros"))} · ads"
        else -> formatUsdMicros(optLong("prize_micros"))
    }

    private fun JSONObject.toChallengeCard() = TeamChallengeCard(
        id = getLong("id"), title = optString("title"), summary = optString("summary"),
        status = optString("status"), goalCount = optInt("goal_count"),
        progress = optInt("progress"), teams = optInt("teams"),
        prizeLabel = prizeLabel(), personalReward = optLong("personal_reward_micros"),
        verificationKind = optString("verification_kind", "manual"),
        endsAt = optString("ends_at")
    )

    /**
     * Missing lists become empty. Because isNull is also true for missing keys, membersMax and
     * myTeamId are null when absent as well as when null.
     */
    private fun JSONObject.toChallengeDetail(): TeamChallengeDetail {
        val questionsJson = optJSONArray("questions") ?: JSONArray()
        val teamsJson = optJSONArray("teams") ?: JSONArray()
        val actionsJson = optJSONArray("actions") ?: JSONArray()
        return TeamChallengeDetail(
            id = getLong("id"), title = optString("title"), summary = optString("summary"), description = optString("description"),
            instructions = optString("instructions"), rules = optString("rules"), status = optString("status"),
            goal = optInt("goal_count"), prizeLabel = prizeLabel(), personalMicros = optLong("personal_reward_micros"),
            verification = optString("verification_kind", "manual"), timerSeconds = optInt("timer_seconds"),
            targetUrl = optString("target_url"), membersMin = optInt("members_min", 1),
            membersMax = if (isNull("members_max")) null else optInt("members_max"), allowClosed = optBoolean("allow_closed_teams"),
            canCreateTeam = optBoolean("can_create_team"), myTeamId = if (isNull("my_team_id")) null else optLong("my_team_id"),
            myApproved = optInt("my_approved"), sessionId = optLong("session_id"), activeSeconds = optInt("active_seconds"),
            questions = List(questionsJson.length()) { index ->
                val question = questionsJson.getJSONObject(index)
                val choicesArray = question.optJSONArray("choices") ?: JSONArray()
                // Choices use getString, so a non-string choice fails the whole detail.
                ChallengeQuestion(question.optString("question"), List(choicesArray.length()) { choicesArray.getString(it) })
            },
            teams = List(teamsJson.length()) { index ->
                val team = teamsJson.getJSONObject(index)
                ChallengeTeamRow(team.getLong("id"), team.optString("name"), team.optString("description"), team.optString("join_mode"),
                    team.optInt("members"), if (team.isNull("member_limit")) null else team.optInt("member_limit"), team.optInt("approved_count"), team.optInt("pending"))
            },
            actions = List(actionsJson.length()) { index ->
                val action = actionsJson.getJSONObject(index)
                ChallengeActionRow(action.getLong("id"), action.optString("status"), action.optString("proof_url"), action.optString("reject_reason"))
            },
        )
    }

    /**
     * Members and invites default to empty lists.
     */
    private fun JSONObject.toChallengeTeamPage(): ChallengeTeamPage {
        val membersJson = optJSONArray("members") ?: JSONArray()
        val invitesJson = optJSONArray("invites") ?: JSONArray()
        val incomingJson = optJSONArray("incoming") ?: JSONArray()
        return ChallengeTeamPage(
            id = getLong("id"), name = optString("name"), description = optString("description"),
            challengeId = optLong("challenge_id"), challengeTitle = optString("challenge_title"),
            goal = optInt("goal_count"), approved = optInt("approved_count"), rank = optInt("rank"),
            joinMode = optString("join_mode"), canManage = optBoolean("can_manage"),
            members = List(membersJson.length()) { val m = membersJson.getJSONObject(it); ChallengeMember(m.optString("username"), m.optInt("approved_count")) },
            invites = List(invitesJson.length()) { val i = invitesJson.getJSONObject(it); ChallengeInvite(i.getLong("id"), i.optString("username"), i.optString("status")) },
            incomingId = if (incomingJson.length() == 0) null else incomingJson.getJSONObject(0).optLong("id"),
        )
    }

    /**
     * Shared by nearly every call and runs on the caller's thread, so callers wrap it in
     * withContext(Dispatchers.IO). It returns the whole envelope on success and otherwise throws
     * ApiFailure or CaptchaRequired.
     */
    internal fun request(method: String, route: String, body: JSONObject? = null, accessToken: String? = null): JSONObject {
        // The body is serialized once up front, and an absent body gives "".
        val sensitiveBody = body?.toString().orEmpty()
        if (requiresPlayIntegrity(method, route)) {
            // Integrity-protected routes currently need no extra request data.
        }
        // Routes must not start with "/". A base ending in /api/v1/ plus "me" gives …/api/v1/me,
        // and query strings travel inside the route.
        val connection = (URL("${baseUrl.trimEnd('/')}/$route").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and is handled as
            // a failure.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            val targetHost = url.host.orEmpty()
            val configuredHost = "api-host.example".trim()
            // When the fixed host name differs from the URL's host, it is sent as the Host header
            // in place of the URL's host.
            if (configuredHost.isNotEmpty() && !configuredHost.equals(targetHost, ignoreCase = true)) setRequestProperty("Host", configuredHost)
            if (installationId.isNotBlank()) setRequestProperty("X-Android-Installation", installationId)
            if (accessToken != null) {
                // The same token is sent twice, as a bearer Authorization header and as
                // X-Access-Token.
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("X-Access-Token", accessToken)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body opens the connection, so every header must be set before this
                // line. Kotlin's toByteArray uses UTF-8, matching the declared charset.
                outputStream.use { it.write(sensitiveBody.toByteArray()) }
            }
        }
        return try {
            val status = connection.responseCode
            // errorStream can be null. The text then becomes "", JSONObject("") throws, and the
            // caller gets ApiFailure with the real status.
            val input = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = input?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw ApiFailure(status, "Server returned an invalid response")
            }
            // A 2xx reply still fails unless success is true. The message falls back to "Request
            // failed (status)" when the error has none.
            if (status !in 200..299 || !json.optBoolean("success")) {
                val error = json.optJSONObject("error")
                val message = error?.optString("message")?.takeIf(String::isNotBlank) ?: "Request failed ($status)"
                val code = error?.optString("code")?.takeIf(String::isNotBlank)
                // Any code starting with "CAPTCHA_" becomes CaptchaRequired. Its challenge is null
                // when the error has no challenge object.
                if (code?.startsWith("CAPTCHA_") == true) {
                    throw CaptchaRequired(
                        error?.optJSONObject("challenge")?.toCaptcha(),
                        code,
                        message,
                    )
                }
                throw ApiFailure(status, message, code)
            }
            json
        } finally {
            // Runs on success and on every exception, so no path leaves the connection open.
            connection.disconnect()
        }
    }

    /**
     * Only POSTs can match. Ids must be positive without a leading zero: "tasks/12/start" matches,
     * while "tasks/012/start", "tasks/12/cancel" and any GET do not.
     */
    private fun requiresPlayIntegrity(method: String, route: String): Boolean =
        method == "POST" && (
            route in setOf("surf/start", "autosurf/start", "youtube/start", "surf/complete", "autosurf/complete", "letters/visit-complete", "youtube/complete", "video-surfing/start", "me/daily-career-bonus/claim", "wallet/referral-transfer", "wallet/advertising-transfer") ||
                Regex("^tasks/[1-9][0-9]*/(?:start|take|report)$").matches(route) ||
                Regex("^video-surfing/[1-9][0-9]*/complete$").matches(route) || Regex("^attempts/[1-9][0-9]*/interaction/complete$").matches(route) ||
                Regex("^attempts/[1-9][0-9]*/youtube-action/verify$").matches(route) || Regex("^attempts/[1-9][0-9]*/submit$").matches(route) ||
                Regex("^team-challenges/(?:[1-9][0-9]*(?:/(?:teams|leave|actions|session|test))?|teams/[1-9][0-9]*(?:/join|/invites)?|actions/[1-9][0-9]*/appeal|sessions/[1-9][0-9]*/(?:beat|finish)|invites/[1-9][0-9]*/(?:revoke|respond))$").matches(route)
            )

    /**
     * Companion members are shared by every AuthApi instance in the process, so rotations by one
     * client are seen by all.
     */
    private companion object {
        val refreshGate = Mutex()
        // A plain LinkedHashMap, read and written only inside refreshGate.withLock in restore.
        val rotatedByRefresh: MutableMap<String, ApiTokens> = LinkedHashMap()
    }
}
