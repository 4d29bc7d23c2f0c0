// Stand-in for the app's API server, which can't be had here: the account summary (career, referrals, daily
// bonus and streak), notifications, and the wallet: balances and history from one ledger, transfers.
package standin

import org.json.JSONObject
import java.math.BigDecimal

internal val EARNINGS = setOf("task_reward", "video_reward")

private fun State.approvedToday(u: User) = attempts.count { it.user === u && it.status == "approved" && day(it.reviewedAt) == day() }

// The level reached and the next one, by the data's thresholds.
private fun State.levels(points: Double): Pair<JSONObject?, JSONObject?> {
    val all = d.getJSONArray("career_levels").objs().sortedBy { it.getDouble("min_points") }
    return all.lastOrNull { it.getDouble("min_points") <= points } to all.firstOrNull { it.getDouble("min_points") > points }
}

// (day of the cycle, claimed today, streak length); a missed day starts over.
private fun State.streakNow(u: User): Triple<Int, Boolean, Int> {
    val cycle = d.getJSONObject("daily_streak").getJSONArray("days").length()
    return when (u.streakDay) {
        day() -> Triple((u.streak - 1) % cycle + 1, true, u.streak)
        day() - 1 -> Triple(u.streak % cycle + 1, false, u.streak)
        else -> Triple(1, false, 0)
    }
}

private fun State.downline(u: User, level: Int): List<User> = (if (level == 1) listOf(u) else downline(u, level - 1)).let { up -> users.filter { it.referrer in up } }

private fun State.referralCounts(list: List<User>) = obj("total" to list.size, "verified" to list.count { it.emailVerified },
    "active" to list.count { r -> attempts.any { it.user === r && it.status == "approved" && it.reviewedAt > now() - 30 * DAY } })

// A transfer id seen before replays its first answer.
private fun State.transfer(u: User, from: String, to: String, micros: Long, id: String): JSONObject {
    if (id.isBlank()) fail(422, "TRANSFER_ID_REQUIRED", "A transfer id is required")
    val key = "${u.id}:$id"
    val done = transfers[key]
    if (done != null && (done.getLong("amount_micros") != micros || done.getString("destination") != to)) fail(409, "TRANSFER_ID_REUSED", "This transfer id was used for another transfer")
    if (done == null) {
        if (to !in setOf("available", "advertising")) fail(422, "INVALID_DESTINATION", "The destination must be available or advertising")
        if (micros <= 0) fail(422, "INVALID_AMOUNT", "Enter an amount above zero")
        if (balance(u, from) < micros) fail(422, "INSUFFICIENT_BALANCE", "Not enough money on the balance")
        credit(u, "${from}_transfer", from, -micros)
        val tx = credit(u, "${from}_transfer", to, micros)
        transfers[key] = JSONObject().put("transfer_id", id).put("transaction_id", tx.id).put("source", from).put("destination", to).money("amount", micros)
        notify(u, "Transfer done", "${usd(micros)} moved from the $from balance to the $to balance.")
    }
    return JSONObject(transfers.getValue(key).toString()).put("duplicate", done != null).put("balances", balancesJson(u))
}

internal fun ApiStandIn.accountRoutes() {
    get("me/summary") { c ->
        val u = c.u
        val loc = c.locale()
        val (level, next) = st.levels(u.points)
        val streak = st.d.getJSONObject("daily_streak")
        val rewards = streak.getJSONArray("days")
        val (day, claimed, count) = st.streakNow(u)
        val done = st.approvedToday(u)
        val required = streak.optInt("actions_required", 10)
        JSONObject().put("currency", "USD").put("precision", 2).put("approved_tasks_today", done)
            .money("earned_today", st.ledger.filter { it.user === u && it.type in EARNINGS && st.day(it.at) == st.day() }.sumOf { it.micros })
            .put("career", obj("points" to u.points,
                "level" to level?.let { obj("name" to it.loc("name", loc), "daily_withdrawal_limit_usd" to it.optString("daily_withdrawal_limit_usd")) },
                "next_level" to next?.let { obj("name" to it.loc("name", loc), "points_remaining" to it.getDouble("min_points") - u.points) }))
            .put("referral", obj("code" to u.code, "link" to st.d.optString("referral_link_base") + u.code, "direct" to st.referralCounts(st.downline(u, 1)),
                "levels" to JSONObject().also { o -> for (l in 1..5) o.put("$l", st.referralCounts(st.downline(u, l))) }))
            .put("daily_bonus", obj("status" to st.d.optString("daily_bonus_status", "enabled")))
            .put("daily_career_bonus", obj("claimed_today" to (u.bonusDay == st.day()), "claimable" to (u.bonusDay != st.day()),
                "points" to (level?.optDouble("bonus_points") ?: 3.0), "cash_usd" to (level?.optString("bonus_cash_usd") ?: "0.02")))
            .put("daily_streak", obj("enabled" to streak.optBoolean("enabled"), "day" to day, "actions_done" to done, "actions_required" to required,
                "reward_micros" to rewards.getLong(day - 1), "claimable" to (!claimed && done >= required), "claimed_today" to claimed, "streak_count" to count,
                "days" to (1..rewards.length()).toList().arr { n ->
                    obj("day" to n, "reward_micros" to rewards.getLong(n - 1), "current" to (n == day), "done" to (n < day || (n == day && claimed)))
                }))
            .put("vip", obj("active" to (u.vipUntil > st.now()), "until" to (if (u.vipUntil > 0) iso(u.vipUntil) else null)))
    }
    post("me/daily-career-bonus/claim") { c ->
        val u = c.u
        if (u.bonusDay == st.day()) fail(409, "BONUS_ALREADY_CLAIMED", "Today's bonus has already been claimed")
        val level = st.levels(u.points).first ?: JSONObject()
        val points = level.optDouble("bonus_points", 3.0)
        val cash = level.optString("bonus_cash_usd", "0.02")
        u.bonusDay = st.day()
        u.points += points
        val micros = BigDecimal(cash).movePointRight(6).toLong()
        obj("points" to points, "cash_usd" to cash, "claimed_today" to true, "transaction_id" to (if (micros > 0) st.credit(u, "daily_career_bonus", "available", micros).id else null))
    }
    post("me/daily-streak/claim") { c ->
        val u = c.u
        val streak = st.d.getJSONObject("daily_streak")
        if (!streak.optBoolean("enabled")) fail(403, "STREAK_DISABLED", "The daily streak is switched off")
        val (day, claimed, count) = st.streakNow(u)
        if (claimed) fail(409, "STREAK_ALREADY_CLAIMED", "Today's streak reward has already been claimed")
        val required = streak.optInt("actions_required", 10)
        if (st.approvedToday(u) < required) fail(422, "STREAK_ACTIONS_REQUIRED", "Complete $required approved tasks today first")
        val reward = streak.getJSONArray("days").getLong(day - 1)
        u.streak = count + 1
        u.streakDay = st.day()
        obj("amount_micros" to reward, "day" to day, "streak_count" to u.streak, "transaction_id" to st.credit(u, "daily_streak", "available", reward).id)
    }
    get("notifications") { c ->
        val mine = st.notes.filter { it.user === c.u }.sortedWith(compareByDescending<Note> { it.at }.thenByDescending { it.id })
        obj("unread_count" to mine.count { it.readAt == 0L }, "items" to mine.take(50).arr { n ->
            obj("id" to n.id, "title" to n.title, "body" to n.body, "created_at" to iso(n.at), "read_at" to (if (n.readAt > 0) iso(n.readAt) else null))
        })
    }
    post("notifications/read-all") { c ->
        val unread = st.notes.filter { it.user === c.u && it.readAt == 0L }
        unread.forEach { it.readAt = st.now() }
        obj("marked" to unread.size, "unread_count" to 0)
    }
    get("wallet/balances") { c -> obj("currency" to "USD", "precision" to 2, "source" to "ledger", "balances" to st.balancesJson(c.u)) }
    get("wallet/history") { c ->
        obj("currency" to "USD", "precision" to 2, "source" to "ledger", "items" to st.ledger.filter { it.user === c.u }
            .sortedWith(compareByDescending<Tx> { it.at }.thenByDescending { it.id }).take(200).arr { t ->
                JSONObject().put("transaction_id", t.id).put("type", t.type).put("wallet_type", t.wallet).money("delta", t.micros).put("created_at", iso(t.at))
            })
    }
    // The app has two routes for the referral transfer.
    for (path in listOf("wallet/transfers", "wallet/referral-transfer")) post(path) { c ->
        val b = c.body
        val micros = if (b.has("amount_micros")) b.getLong("amount_micros") else b.optLong("amount_cents") * 10_000
        st.transfer(c.u, "referral", b.optString("destination"), micros, b.optString("transfer_id").ifBlank { b.optString("client_request_id") })
    }
    post("wallet/advertising-transfer") { c -> st.transfer(c.u, "available", "advertising", c.body.optLong("amount_micros"), c.body.optString("transfer_id")) }
}
