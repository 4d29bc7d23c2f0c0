package com.cybetra.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file is one part of the AuthApi class. It holds the suspending calls for app interstitial ads,
// notifications, administration contest data, referral contests, earning tasks and YouTube tasks.
// Members used here but declared in other parts:
//   fun JSONArray.toEarningTasks(): List<EarningTask>
//   fun request(method: String, route: String, body: JSONObject? = null, accessToken: String): JSONObject
class AuthApi {

        // Сервер может не вернуть рекламу, тогда результат null.
        suspend fun nextAppInterstitial(accessToken: String): AppInterstitialAd? = withContext(Dispatchers.IO) {
        // A missing or null "ad" gives null, but a missing "data" object throws JSONException.
        val item = request("GET", "app/interstitial/next", null, accessToken).getJSONObject("data").optJSONObject("ad") ?: return@withContext null
        // A missing or zero duration becomes 1 second, 10 when absent, and values over 120 become
        // 120. For example, 300 gives 120. A missing cost reads as 0 and a missing label shows
        // "Перейти".
        AppInterstitialAd(
            sessionId = item.getString("session_id"), title = item.getString("title"), body = item.getString("body"), destinationUrl = item.getString("url"),
            buttonLabel = item.optString("button_label", "Перейти"), costMicros = item.optLong("cost_micros"), durationSeconds = item.optInt("duration_seconds", 10).coerceIn(1, 120),
            imageUrl = item.optString("image_url")
        )
    }
        // Относительный путь дополняется адресом API; пустой путь даёт null.
        suspend fun loadAppInterstitialImage(imagePath: String): Bitmap? = withContext(Dispatchers.IO) {
        if (imagePath.isBlank()) return@withContext null
        // Any path starting with "http" (so also "https") is used as is. Other paths are appended
        // to API_ORIGIN with no separator added.
        val url = URL(if (imagePath.startsWith("http")) imagePath else AppSession.API_ORIGIN + imagePath)
        val conn = (url.openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 10000 }
        // The connection is closed even when reading throws. Undecodable bytes give null, while
        // network errors propagate.
        try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
    }

        suspend fun recordAppInterstitialImpression(accessToken: String, sessionId: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "app/interstitial/impression", JSONObject().put("session_id", sessionId), accessToken)
    }

        suspend fun recordAppInterstitialClick(accessToken: String, sessionId: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "app/interstitial/click", JSONObject().put("session_id", sessionId), accessToken)
    }

        suspend fun markNotificationsRead(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        // An empty JSON object is sent as the body.
        request("POST", "notifications/read-all", JSONObject(), accessToken)
    }

        /**
         * The route is passed to request unchanged, so the caller supplies the full relative path.
         */
        suspend fun administrationContestData(accessToken: String, route: String): JSONObject = withContext(Dispatchers.IO) {
        request("GET", route, null, accessToken)
    }

        suspend fun referralContests(accessToken: String): List<ReferralContest> = withContext(Dispatchers.IO) {

        val items = request("GET", "referral/contests", null, accessToken)
            .getJSONObject("data")
            .getJSONArray("items")

        buildList {

            for (index in 0 until items.length()) {

                val item = items.getJSONObject(index)

                // Missing prize or leaderboard arrays become empty lists, not errors.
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
                        prizeTotalMicros = item.getMoneyMicros("prize_total_cents"),

                        prizes = buildList {

                            for (prizeIndex in 0 until prizes.length()) {

                                val prize = prizes.getJSONObject(prizeIndex)

                                add(
                                    ContestPrize(
                                        place = prize.optInt("place"),
                                        rewardMicros = prize.getMoneyMicros("prize_cents"),

                                        // Пустое имя или строка "null" означают, что победителя нет.
                                        winnerName = prize.optString("winner_name")
                                            .takeIf { it.isNotBlank() && it != "null" },

                                        approvedTaskCount =
                                            if (prize.has("approved_task_count") && !prize.isNull("approved_task_count")) {
                                                // Absent or explicit null stays null, so it is not
                                                // confused with a real count of 0.
                                                prize.optInt("approved_task_count")
                                            } else {
                                                null
                                            }
                                    )
                                )
                            }
                        },

                        responses = buildList {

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

        suspend fun tasks(
        accessToken: String,
        language: String
    ): List<EarningTask> {

        // Returns only page 1 with the default "newest" sort and no filters.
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
        // "sort" is always sent. A null sort sends an empty value, "sort=".
        val params = mutableListOf(
            "page" to page.toString(),
            "language" to language,
            "sort" to sort.orEmpty()
        )

        query.trim().takeIf(String::isNotBlank)?.let {
            params += "q" to it
        }
        // Zero and negative bounds are treated as "no filter", so a minimum of 0 cannot be sent.
        categoryId?.takeIf { it > 0L }?.let { params += "category_id" to it.toString() }
        minRewardCents?.takeIf { it > 0L }?.let { params += "min_reward_cents" to it.toString() }
        maxRewardCents?.takeIf { it > 0L }?.let { params += "max_reward_cents" to it.toString() }
        minTimeMinutes?.takeIf { it > 0 }?.let { params += "min_minutes" to it.toString() }
        maxTimeMinutes?.takeIf { it > 0 }?.let { params += "max_minutes" to it.toString() }
        // When set, false is sent as "repeatable=false" rather than omitted.
        repeatable?.let { params += "repeatable" to it.toString() }
        // taskType and verificationMode are not trimmed, while query, taskId, advertiser and
        // website are.
        taskType?.takeIf { it.isNotBlank() }?.let { params += "task_type" to it }
        taskId.trim().takeIf { it.isNotBlank() }?.let { params += "task_id" to it }
        advertiser.trim().takeIf { it.isNotBlank() }?.let { params += "advertiser" to it }
        website.trim().takeIf { it.isNotBlank() }?.let { params += "website" to it }
        verificationMode?.takeIf { it.isNotBlank() }?.let { params += "verification_mode" to it }

        // Values are form-encoded as UTF-8, so "a b&c" becomes "a+b%26c". Names are inserted as
        // is.
        val requestPath = "tasks?" + params.joinToString("&") { (name, value) ->
            "$name=${java.net.URLEncoder.encode(value, "UTF-8")}"
        }
        val response = request("GET", requestPath, null, accessToken)

            val data = response.getJSONObject("data")
        val items = data.getJSONArray("items")
        val pagination = data.getJSONObject("pagination")

        // If pagination fields are missing, total is 0, the page is the requested page and the
        // page count is 1.
        TaskCatalogPage(
            totalCount = pagination.optInt("total"),
            currentPage = pagination.optInt("page", page),
            totalPages = pagination.optInt("pages", 1),
            items = items.toEarningTasks()
        )
    }

        suspend fun surfingTasks(
        accessToken: String,
        availableOnly: Boolean = true,
        automatic: Boolean = false
    ): List<EarningTask> = withContext(Dispatchers.IO) {
        // automatic takes precedence, so availableOnly is ignored when both are true.
        val path = when {
            automatic -> "exchange/tasks/surfings/automatic"
            availableOnly -> "exchange/tasks/surfings/available"
            else -> "exchange/tasks/surfings/participating"
        }
        val items = request("GET", path, null, accessToken)
            .getJSONObject("data").getJSONArray("items")
        items.toEarningTasks()
    }

        suspend fun youtubeTasks(accessToken: String): List<EarningTask> = withContext(Dispatchers.IO) {
        // Here "data" is the array itself, not an object with "items".
        request("GET", "youtube/available", null, accessToken).getJSONArray("data").toEarningTasks()
    }
}
