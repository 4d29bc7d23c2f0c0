package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the AuthApi class. It holds the suspend calls that load the account summary,
// claim daily bonuses and streaks, move advertising balance and fetch notifications.
// Members used here, declared in other parts:
//   fun request(method: String, route: String, body: JSONObject?, accessToken: String): JSONObject
class AuthApi {

    suspend fun accountSummary(accessToken: String, language: String): AccountSummary = withContext(Dispatchers.IO) {
        val data = request("GET", "me/summary?locale=$language", null, accessToken).getJSONObject("data")
        // Amounts below are only understood as USD with two decimal places.
        require(data.getString("currency") == "USD" && data.getInt("precision") == 2)
        val career = data.getJSONObject("career")
        val level = career.optJSONObject("level")
        val nextLevel = career.optJSONObject("next_level")
        // Missing referral blocks become empty objects, so counts read 0 and the code and link
        // read "".
        val referral = data.optJSONObject("referral") ?: JSONObject()
        val directReferral = referral.optJSONObject("direct") ?: JSONObject()
        val levelSummaries = referral.optJSONObject("levels") ?: JSONObject()
        // Always exactly five levels, ordered 1 to 5. A level the server omits reads as all zeros.
        val levels = (1..5).map { order ->
            val item = levelSummaries.optJSONObject(order.toString()) ?: JSONObject()
            ReferralLevelSummary(
                order = order,
                total = item.optInt("total"),
                verified = item.optInt("verified"),
                active = item.optInt("active")
            )
        }
        val dailyBonus = data.optJSONObject("daily_bonus")
        val dailyCareerBonus = data.optJSONObject("daily_career_bonus")
        // Null when the block is missing or not enabled, so callers cannot tell these two cases
        // apart.
        val dailyStreak = data.optJSONObject("daily_streak")
            ?.takeIf { it.optBoolean("enabled") }
            ?.let { streak ->
                val daysArray = streak.optJSONArray("days") ?: JSONArray()
                val days = (0 until daysArray.length()).map { index ->
                    val day = daysArray.getJSONObject(index)
                    DailyStreakDay(
                        day = day.optInt("day"),
                        rewardMicros = day.optLong("reward_micros"),
                        current = day.optBoolean("current"),
                        done = day.optBoolean("done")
                    )
                }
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
        // Inside a block that is present, org.json's optDouble yields NaN for a missing key. The
        // fallbacks 3.0 and "0.02" apply only when the daily_career_bonus block itself is absent.
        AccountSummary(
            earnedTodayMicros = getMoneyMicros(data, "earned_today_cents"),
            approvedTasksToday = data.getInt("approved_tasks_today"),
            points = career.optDouble("points"),
            levelName = level?.optString("name")?.takeIf { it.isNotBlank() },
            dailyWithdrawalLimitLabel = level?.optString("daily_withdrawal_limit_usd")
                ?.takeIf { it.isNotBlank() && it != "null" },
            nextLevelName = nextLevel?.optString("name")?.takeIf { it.isNotBlank() },
            pointsRemaining = nextLevel?.optDouble("points_remaining"),
            dailyBonusEnabled = dailyBonus?.optString("status") == "enabled",
            dailyCareerBonusClaimedToday = dailyCareerBonus?.optBoolean("claimed_today") ?: false,
            dailyCareerBonusClaimable = dailyCareerBonus?.optBoolean("claimable") ?: false,
            dailyCareerBonusPoints = dailyCareerBonus?.optDouble("points") ?: 3.0,
            dailyCareerBonusCashUsd = dailyCareerBonus?.optString("cash_usd") ?: "0.02",
            vipActive = vip?.optBoolean("active") ?: false,
            referralCode = referral.optString("code"),
            referralLink = referral.optString("link"),
            directReferralTotal = directReferral.optInt("total"),
            directReferralVerified = directReferral.optInt("verified"),
            directReferralActive = directReferral.optInt("active"),
            referralLevels = levels,
            dailyStreak = dailyStreak
        )
    }

    /**
     * Throws if the response has no "data" object.
     */
    suspend fun claimDailyCareerBonus(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "me/daily-career-bonus/claim", null, accessToken).getJSONObject("data")
    }

    suspend fun claimDailyStreak(accessToken: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "me/daily-streak/claim", null, accessToken).getJSONObject("data")
    }

    suspend fun transferAdvertisingBalance(
        accessToken: String,
        amountMicros: Long,
        transferId: String
    ): JSONObject = withContext(Dispatchers.IO) {
        // Returns the whole response rather than its "data" object, unlike the claim calls.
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
        // The unread count is read separately from the items list and is 0 when missing.
        notifications to data.optInt("unread_count")
    }

}
