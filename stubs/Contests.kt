// Stand-in for the app's API server, which can't be had here: contests (lists, detail, leaderboard pages,
// rewards, statistics) and referral contests, scored from approved work and paid into the ledger when they end.
package standin

import org.json.JSONObject

internal class Standing(val name: String, val user: User?, val score: Long)
internal class ContestReward(val contest: JSONObject, val user: User, val place: Int, val prize: JSONObject, val tx: Tx?, val score: Long)

private val MONEY_CONTESTS = setOf("earning_leader", "advertiser_leader", "ad_surf", "ad_autosurf", "ad_youtube", "ad_tasks", "ad_mail", "ad_tests", "ad_video", "ad_app", "ad_broad", "ad_steady")
private const val PAGE = 20

private fun State.contests() = d.optJSONArray("contests").objs()
private fun State.startsAt(o: JSONObject) = rel(o, "starts_in_hours", 1)
private fun State.endsAt(o: JSONObject) = rel(o, "ends_in_hours", 1)
private fun State.contestStatus(ct: JSONObject) = when {
    now() < startsAt(ct) -> "scheduled"
    now() < endsAt(ct) -> "active"
    else -> "completed"
}

// Seeded entries plus what each account did inside the contest's window.
private fun State.standings(ct: JSONObject): List<Standing> {
    val from = startsAt(ct)
    val to = endsAt(ct)
    val fill = ct.optJSONObject("fill")
    val seeds = ct.optJSONArray("entries").objs().associate { it.getString("username") to it.getLong("score") } +
        (1..(fill?.getInt("count") ?: 0)).associate { fill!!.getString("name").format(it) to fill.getLong("top") - (it - 1) * fill.getLong("step") }
    return (seeds.keys + users.map { it.username }).distinct().map { name ->
        val u = userByName(name)
        val own = when {
            u == null -> 0L
            ct.getString("contest_type") == "earning_leader" ->
                ledger.filter { it.user === u && it.type in EARNINGS && it.at in from until to }.sumOf { it.micros } / 10_000
            else -> attempts.count { it.user === u && it.status == "approved" && it.reviewedAt in from until to }.toLong()
        }
        Standing(name, u, (seeds[name] ?: 0L) + own)
    }.filter { it.score > 0 }.sortedWith(compareByDescending<Standing> { it.score }.thenBy { it.name })
}

private fun scoreText(ct: JSONObject, score: Long) =
    if (ct.getString("contest_type") in MONEY_CONTESTS) usd(score * 10_000) else score.toString()

private fun State.contestItem(ct: JSONObject, u: User, loc: String): JSONObject {
    val rows = standings(ct)
    val prizes = ct.getJSONArray("prizes").objs()
    val mine = rows.indexOfFirst { it.user === u }
    return obj(
        "id" to ct.getLong("id"), "name" to ct.loc("name", loc), "description" to ct.loc("description", loc),
        "contest_type" to ct.getString("contest_type"), "status" to contestStatus(ct), "start_at" to plainTime(startsAt(ct)),
        "end_at" to plainTime(endsAt(ct)), "prize_fund_minor" to prizes.filter { it.optString("reward_type") != "vip" }.sumOf { it.optLong("amount_minor") },
        "participants" to rows.size, "prize_places" to prizes.size, "me" to obj("position" to (if (mine >= 0) mine + 1 else null)),
    )
}

private fun State.board(ct: JSONObject, cursor: String?): JSONObject {
    val rows = standings(ct).take(100)
    val offset = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    return obj(
        "items" to rows.withIndex().drop(offset).take(PAGE).arr { (i, s) ->
            obj("position" to i + 1, "username" to s.name, "score" to s.score, "score_text" to scoreText(ct, s.score))
        },
        "next_cursor" to (if (offset + PAGE < rows.size) (offset + PAGE).toString() else null),
    )
}

private fun State.contestDetail(ct: JSONObject, u: User, loc: String, cursor: String?): JSONObject {
    val rows = standings(ct)
    val prizes = ct.getJSONArray("prizes").objs()
    val i = rows.indexOfFirst { it.user === u }
    val score = if (i >= 0) rows[i].score else 0L
    val gap = if (i > 0) rows[i - 1].score - score else null
    val minimum = ct.optJSONObject("rules")?.optLong("minimum") ?: 0L
    val me = obj(
        "position" to (if (i >= 0) i + 1 else null), "score" to score, "score_text" to scoreText(ct, score),
        "qualified" to (i >= 0 && score >= minimum), "gap_to_next" to gap, "gap_to_next_text" to gap?.let { scoreText(ct, it) },
        "potential_prizes" to prizes.filter { i >= 0 && it.getInt("place") == i + 1 }.arr { obj("amount_minor" to it.optLong("amount_minor"), "reward_type" to it.optString("reward_type", "main")) },
    )
    return contestItem(ct, u, loc).put("rules_text", ct.optJSONArray("rules_text").strs().arr()).put("rules", ct.optJSONObject("rules") ?: JSONObject())
        .put("server_time", plainTime(now())).put("prizes", prizes.arr { it }).put("me", me).put("leaderboard", board(ct, cursor))
}

private fun State.referralStandings(rc: JSONObject): List<Pair<User, Int>> {
    val referrer = userByName(rc.getString("referrer"))
    val from = startsAt(rc)
    val to = endsAt(rc)
    return users.filter { it.referrer === referrer }.map { r ->
        r to attempts.count { it.user === r && it.status == "approved" && !it.task.isTest && it.reviewedAt in from until to }
    }.filter { it.second > 0 }.sortedWith(compareByDescending<Pair<User, Int>> { it.second }.thenBy { it.first.username })
}

// Pays each ended contest once: prize places that met the minimum.
internal fun State.settleContests(n: Long) {
    contests().filter { "c${it.getLong("id")}" !in settled && endsAt(it) <= n }.forEach { ct ->
        settled += "c${ct.getLong("id")}"
        val minimum = ct.optJSONObject("rules")?.optLong("minimum") ?: 0L
        standings(ct).forEachIndexed { i, s ->
            val prize = ct.getJSONArray("prizes").objs().firstOrNull { it.getInt("place") == i + 1 } ?: return@forEachIndexed
            val u = s.user ?: return@forEachIndexed
            if (s.score < minimum) return@forEachIndexed
            val type = prize.optString("reward_type", "main")
            val tx = if (type == "vip") {
                u.vipUntil = maxOf(u.vipUntil, n) + prize.optLong("vip_days") * DAY
                null
            } else credit(u, "contest_prize", if (type == "advertising") "advertising" else "available", prize.optLong("amount_minor") * 10_000)
            contestRewards += ContestReward(ct, u, i + 1, prize, tx, s.score)
            notify(u, "Contest prize", "You took place ${i + 1} in \"${ct.loc("name", u.locale)}\".")
        }
    }
    d.optJSONArray("referral_contests").objs().filter { "r${it.getLong("id")}" !in settled && endsAt(it) <= n }.forEach { rc ->
        settled += "r${rc.getLong("id")}"
        val rows = referralStandings(rc)
        rc.getJSONArray("prizes").objs().forEach { p ->
            val (u, _) = rows.getOrNull(p.getInt("place") - 1) ?: return@forEach
            credit(u, "referral_contest_prize", "available", p.getLong("prize_cents") * 10_000)
            notify(u, "Referral contest prize", "You took place ${p.getInt("place")} in \"${rc.optString("title")}\".")
        }
    }
}

internal fun ApiStandIn.contestRoutes() {
    get("contests") { c ->
        val status = when (c.q("tab") ?: "active") { "upcoming" -> "scheduled"; "history" -> "completed"; else -> "active" }
        obj("items" to st.contests().filter { st.contestStatus(it) == status }.arr { st.contestItem(it, c.u, c.locale()) })
    }
    get("contests/history") { c -> obj("items" to st.contests().filter { st.contestStatus(it) == "completed" }.arr { st.contestItem(it, c.u, c.locale()) }) }
    get("contests/my-rewards") { c ->
        obj("items" to st.contestRewards.filter { it.user === c.u }.arr { r ->
            obj(
                "contest_id" to r.contest.getLong("id"), "name" to r.contest.loc("name", c.locale()), "place" to r.place,
                "reward_type" to r.prize.optString("reward_type", "main"), "amount_minor" to r.prize.optLong("amount_minor"),
                "vip_days" to r.prize.optInt("vip_days"), "end_at" to plainTime(st.endsAt(r.contest)), "status" to "paid",
                "wallet_transaction_id" to r.tx?.id, "final_score" to scoreText(r.contest, r.score),
            )
        })
    }
    get("contests/my-statistics") { c ->
        obj("participations" to st.contests().count { ct -> st.standings(ct).any { it.user === c.u } }, "awards" to st.contestRewards.count { it.user === c.u })
    }
    fun contest(c: Call) = st.contests().firstOrNull { it.getLong("id") == c.id() } ?: fail(404, "CONTEST_NOT_FOUND", "No such contest")
    get("contests/{id}") { c -> st.contestDetail(contest(c), c.u, c.locale(), c.q("cursor")) }
    get("contests/{id}/leaderboard") { c -> st.board(contest(c), c.q("cursor")) }

    get("referral/contests") { c ->
        obj("items" to st.d.optJSONArray("referral_contests").objs().filter { rc ->
            val referrer = st.userByName(rc.getString("referrer"))
            referrer === c.u || (referrer != null && c.u.referrer === referrer)
        }.arr { rc ->
            val rows = st.referralStandings(rc)
            val ended = st.endsAt(rc) <= st.now()
            val prizes = rc.getJSONArray("prizes").objs()
            JSONObject().put("id", rc.getLong("id")).put("title", rc.optString("title")).put("referrer_name", rc.getString("referrer"))
                .put("my_role", if (rc.getString("referrer").equals(c.u.username, true)) "organizer" else "participant")
                .put("status", if (st.now() < st.startsAt(rc)) "upcoming" else if (ended) "finished" else "active").put("ends_at", iso(st.endsAt(rc)))
                .money("prize_total", prizes.sumOf { it.getLong("prize_cents") } * 10_000)
                .put("prizes", prizes.arr { p ->
                    val winner = if (ended) rows.getOrNull(p.getInt("place") - 1) else null
                    JSONObject().put("place", p.getInt("place")).money("prize", p.getLong("prize_cents") * 10_000)
                        .put("winner_name", winner?.first?.username ?: NULL).put("approved_task_count", winner?.second ?: NULL)
                })
                .put("leaderboard", rows.take(10).withIndex().toList().arr { (i, r) ->
                    obj("place" to i + 1, "username" to r.first.username, "approved_task_count" to r.second)
                })
        })
    }
}
