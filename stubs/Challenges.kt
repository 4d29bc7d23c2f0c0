// Stand-in for the app's API server, which can't be had here: team challenges (teams and their membership
// rules, invites, proofs, timed sessions, tests, appeals with file uploads), rewards paid into the ledger.
package standin

import org.json.JSONObject

internal class Team(val id: Long, val ch: JSONObject, val name: String, val description: String, val joinMode: String, val limit: Int?, var captain: User) {
    val members = mutableListOf(captain)
    var prizePaid = false
}
internal class Invite(val id: Long, val team: Team, val user: User) { var status = "pending" }
internal class ChallengeAction(val id: Long, val ch: JSONObject, val team: Team, val user: User, val proof: String, var status: String, val reason: String = "")
internal class ChallengeAppeal(val id: Long, val action: ChallengeAction) { var files = 0 }
internal class ChallengeSession(val id: Long, val ch: JSONObject, val user: User, val team: Team, var lastBeat: Long) {
    var active = 0
    var open = true
}

private fun State.challenges() = d.optJSONArray("team_challenges").objs()
private fun State.chStatus(ch: JSONObject) = if (rel(ch, "ends_in_hours", 1) <= now()) "finished" else ch.optString("status", "active")
private fun State.myTeam(u: User, ch: JSONObject) = teams.firstOrNull { it.ch === ch && u in it.members }
private fun State.approved(t: Team, u: User? = null) = actions.count { it.team === t && it.status == "approved" && (u == null || it.user === u) }
private fun kind(ch: JSONObject) = ch.optString("verification_kind", "manual")
private fun State.requireRunning(ch: JSONObject) { if (chStatus(ch) != "active") fail(409, "CHALLENGE_NOT_ACTIVE", "The challenge is not running") }

private fun Call.challenge() = st.challenges().firstOrNull { it.getLong("id") == id() } ?: fail(404, "CHALLENGE_NOT_FOUND", "No such challenge")
private fun Call.team() = st.teams.firstOrNull { it.id == id() } ?: fail(404, "TEAM_NOT_FOUND", "No such team")
private fun Call.invite() = st.invites.firstOrNull { it.id == id() } ?: fail(404, "INVITE_NOT_FOUND", "No such invitation")
private fun Call.myTeamIn(ch: JSONObject, kinds: Set<String>): Team {
    st.requireRunning(ch)
    if (kind(ch) !in kinds) fail(422, "WRONG_VERIFICATION", "This challenge is verified another way")
    return st.myTeam(u, ch) ?: fail(409, "NOT_IN_TEAM", "Join a team of this challenge first")
}

// One team per challenge, the member limit, accepted rules, a running challenge.
private fun State.join(u: User, t: Team, rulesAccepted: Boolean) {
    if (!rulesAccepted) fail(422, "RULES_NOT_ACCEPTED", "Accept the challenge rules first")
    requireRunning(t.ch)
    if (myTeam(u, t.ch) != null) fail(409, "ALREADY_IN_TEAM", "You are already in a team of this challenge")
    if (t.limit != null && t.members.size >= t.limit) fail(409, "TEAM_FULL", "The team is full")
    if (u !in t.members) t.members += u
    invites.filter { it.user === u && it.team.ch === t.ch && it.status == "pending" }.forEach { it.status = if (it.team === t) "accepted" else "cancelled" }
}

// An approved action pays the personal reward; reaching the goal pays the team prize, shared.
private fun State.act(ch: JSONObject, t: Team, u: User, proof: String, ok: Boolean, reason: String = ""): ChallengeAction {
    val a = ChallengeAction(nextId(), ch, t, u, proof, if (ok) "approved" else "rejected", if (ok) "" else reason).also { actions += it }
    if (!ok) return a
    if (ch.optLong("personal_reward_micros") > 0) credit(u, "challenge_reward", "available", ch.optLong("personal_reward_micros"))
    if (t.prizePaid || approved(t) < ch.optInt("goal_count", Int.MAX_VALUE)) return a
    t.prizePaid = true
    val prize = ch.optString("prize_kind", "money")
    t.members.forEach { m ->
        if (prize != "other") credit(m, "challenge_prize", if (prize == "advertising") "advertising" else "available", ch.optLong("prize_micros") / t.members.size)
        notify(m, "Challenge goal reached", "Team ${t.name} reached the goal of \"${ch.optString("title")}\".")
    }
    return a
}

private fun State.cardJson(ch: JSONObject, u: User) = obj(
    "id" to ch.getLong("id"), "title" to ch.optString("title"), "summary" to ch.optString("summary"), "status" to chStatus(ch),
    "goal_count" to ch.optInt("goal_count"), "teams" to teams.count { it.ch === ch }, "verification_kind" to kind(ch),
    "progress" to (myTeam(u, ch)?.let { approved(it) } ?: teams.filter { it.ch === ch }.maxOfOrNull { approved(it) } ?: 0),
    "prize_kind" to ch.optString("prize_kind", "money"), "prize_micros" to ch.optLong("prize_micros"), "prize_text" to ch.optString("prize_text"),
    "personal_reward_micros" to ch.optLong("personal_reward_micros"), "ends_at" to iso(rel(ch, "ends_in_hours", 1)))

private fun State.detailJson(ch: JSONObject, u: User): JSONObject {
    val mine = myTeam(u, ch)
    val session = challengeSessions.firstOrNull { it.user === u && it.ch === ch && it.open }
    val o = cardJson(ch, u)
    listOf("description", "instructions", "rules", "target_url").forEach { o.put(it, ch.optString(it)) }
    return o.put("timer_seconds", ch.optInt("timer_seconds")).put("members_min", ch.optInt("members_min", 1)).put("members_max", ch.opt("members_max") ?: NULL)
        .put("allow_closed_teams", ch.optBoolean("allow_closed_teams")).put("can_create_team", chStatus(ch) == "active" && mine == null)
        .put("my_team_id", mine?.id ?: NULL).put("my_approved", actions.count { it.user === u && it.ch === ch && it.status == "approved" })
        .put("session_id", session?.id ?: 0).put("active_seconds", session?.active ?: 0).put("questions", strip(ch.optJSONArray("questions")) ?: NULL)
        .put("teams", teams.filter { it.ch === ch }.arr { t ->
            obj("id" to t.id, "name" to t.name, "description" to t.description, "join_mode" to t.joinMode, "members" to t.members.size,
                "member_limit" to t.limit, "approved_count" to approved(t), "pending" to 0)
        })
        .put("actions", actions.filter { it.user === u && it.ch === ch }.arr { obj("id" to it.id, "status" to it.status, "proof_url" to it.proof, "reject_reason" to it.reason) })
}

private fun State.teamJson(t: Team, u: User): JSONObject {
    val rank = teams.filter { it.ch === t.ch }.sortedWith(compareByDescending<Team> { approved(it) }.thenBy { it.id }).indexOf(t) + 1
    return obj("id" to t.id, "name" to t.name, "description" to t.description, "challenge_id" to t.ch.getLong("id"), "challenge_title" to t.ch.optString("title"),
        "goal_count" to t.ch.optInt("goal_count"), "approved_count" to approved(t), "rank" to rank, "join_mode" to t.joinMode, "can_manage" to (t.captain === u),
        "members" to t.members.arr { m -> obj("username" to m.username, "approved_count" to approved(t, m)) },
        "invites" to invites.filter { t.captain === u && it.team === t && it.status == "pending" }.arr { obj("id" to it.id, "username" to it.user.username, "status" to it.status) },
        "incoming" to invites.filter { it.team === t && it.user === u && it.status == "pending" }.arr { obj("id" to it.id) })
}

internal fun ApiStandIn.challengeRoutes() {
    st.challenges().forEach { ch ->
        ch.optJSONArray("teams").objs().forEach { s ->
            val members = s.getJSONArray("members").strs().map { st.userByName(it)!! }
            val t = Team(st.nextId(), ch, s.getString("name"), s.optString("description"), s.optString("join_mode", "open"), s.opt("member_limit") as? Int, members[0])
            t.members += members.drop(1)
            st.teams += t
            repeat(s.optInt("approved")) { st.actions += ChallengeAction(st.nextId(), ch, t, members[it % members.size], ch.optString("target_url"), "approved") }
        }
    }
    get("team-challenges") { c -> obj("items" to st.challenges().arr { st.cardJson(it, c.u) }) }
    get("team-challenges/{id}") { c -> st.detailJson(c.challenge(), c.u) }
    post("team-challenges/{id}/teams") { c ->
        val ch = c.challenge()
        val b = c.body
        val name = b.optString("name").trim()
        val mode = b.optString("join_mode", "open")
        val max = ch.opt("members_max") as? Int
        val limit = b.opt("member_limit") as? Int ?: max
        if (name.length !in 3..40) fail(422, "TEAM_NAME_INVALID", "The team name must have 3 to 40 characters")
        if (mode == "invite" && !ch.optBoolean("allow_closed_teams")) fail(422, "CLOSED_TEAMS_NOT_ALLOWED", "This challenge allows open teams only")
        if (limit != null && (limit < ch.optInt("members_min", 1) || limit > (max ?: limit))) fail(422, "MEMBER_LIMIT_INVALID", "The member limit is out of the allowed range")
        val t = Team(st.nextId(), ch, name, b.optString("description").trim(), mode, limit, c.u)
        st.join(c.u, t, b.optBoolean("rules_accepted"))
        st.teams += t
        obj("team_id" to t.id, "id" to t.id)
    }
    post("team-challenges/teams/{id}/join") { c ->
        val t = c.team()
        if (t.joinMode == "invite" && st.invites.none { it.team === t && it.user === c.u && it.status == "pending" }) fail(403, "TEAM_CLOSED", "This team takes members by invitation only")
        st.join(c.u, t, c.body.optBoolean("rules_accepted"))
        obj("team_id" to t.id, "members" to t.members.size)
    }
    post("team-challenges/{id}/leave") { c ->
        val ch = c.challenge()
        val t = st.myTeam(c.u, ch) ?: fail(409, "NOT_IN_TEAM", "You are not in a team of this challenge")
        t.members.remove(c.u)
        st.challengeSessions.filter { it.user === c.u && it.ch === ch }.forEach { it.open = false }
        if (t.members.isEmpty()) st.teams.remove(t) else if (t.captain === c.u) t.captain = t.members[0]
        st.invites.filter { t.members.isEmpty() && it.team === t && it.status == "pending" }.forEach { it.status = "cancelled" }
        obj("left" to true, "team_id" to t.id)
    }
    post("team-challenges/{id}/actions") { c ->
        // A proof link is checked at once: it must lead to "proof_host".
        val ch = c.challenge()
        val t = c.myTeamIn(ch, setOf("manual"))
        val proof = c.body.optString("proof_url").trim()
        val host = Regex("(?i)^https?://([^/?#:]+)").find(proof)?.groupValues?.get(1)?.lowercase() ?: fail(422, "INVALID_PROOF_URL", "The proof must be an http(s) link")
        if (st.actions.any { it.team === t && it.proof.equals(proof, true) }) fail(409, "DUPLICATE_PROOF", "Your team has already sent this proof")
        val want = ch.optString("proof_host")
        val a = st.act(ch, t, c.u, proof, host == want || host.endsWith(".$want"), "The link does not lead to $want")
        obj("action_id" to a.id, "status" to a.status, "reject_reason" to a.reason)
    }
    post("team-challenges/actions/{id}/appeal") { c ->
        val a = st.actions.firstOrNull { it.id == c.id() && it.user === c.u } ?: fail(404, "ACTION_NOT_FOUND", "No such action")
        if (a.status != "rejected" || st.chStatus(a.ch) !in setOf("active", "paused")) fail(409, "APPEAL_NOT_ALLOWED", "Only rejected actions of a running challenge can be appealed")
        if (st.appeals.any { it.action === a }) fail(409, "APPEAL_EXISTS", "This action has already been appealed")
        if (c.body.optString("reason").trim().length < 10) fail(422, "APPEAL_REASON_TOO_SHORT", "Give a reason of at least 10 characters")
        val appeal = ChallengeAppeal(st.nextId(), a).also { st.appeals += it }
        obj("appeal_id" to appeal.id, "status" to "pending")
    }
    post("team-challenges/appeals/{id}/files") { c ->
        val appeal = st.appeals.firstOrNull { it.id == c.id() && it.action.user === c.u } ?: fail(404, "APPEAL_NOT_FOUND", "No such appeal")
        val file = c.upload()
        appeal.files++
        obj("file_id" to file.id, "files" to appeal.files)
    }
    post("team-challenges/{id}/session") { c ->
        val ch = c.challenge()
        val t = c.myTeamIn(ch, setOf("surfing", "youtube", "vk"))
        val s = st.challengeSessions.firstOrNull { it.user === c.u && it.ch === ch && it.open } ?: ChallengeSession(st.nextId(), ch, c.u, t, st.now()).also { st.challengeSessions += it }
        obj("session_id" to s.id, "timer_seconds" to ch.optInt("timer_seconds"), "active_seconds" to s.active)
    }
    fun session(c: Call) = st.challengeSessions.firstOrNull { it.id == c.id() && it.user === c.u && it.open } ?: fail(409, "SESSION_ENDED", "This session has ended")
    post("team-challenges/sessions/{id}/beat") { c ->
        // Beats come every 5 s; a longer gap counts as 10 s at most.
        val s = session(c)
        s.active += ((st.now() - s.lastBeat) / 1000).coerceIn(0, 10).toInt()
        s.lastBeat = st.now()
        obj("session_id" to s.id, "active_seconds" to s.active)
    }
    post("team-challenges/sessions/{id}/finish") { c ->
        val s = session(c)
        st.requireRunning(s.ch)
        val need = s.ch.optInt("timer_seconds")
        if (s.active < need) fail(422, "TIME_INCOMPLETE", "Keep the page open for $need active seconds (${s.active} so far)")
        s.open = false
        val a = st.act(s.ch, s.team, c.u, s.ch.optString("target_url"), true)
        obj("action_id" to a.id, "status" to a.status, "active_seconds" to s.active)
    }
    post("team-challenges/{id}/test") { c ->
        val ch = c.challenge()
        val t = c.myTeamIn(ch, setOf("tests"))
        if (st.actions.any { it.user === c.u && it.ch === ch && it.status == "approved" }) fail(409, "ALREADY_PASSED", "You have already passed this test")
        val questions = ch.getJSONArray("questions").objs()
        val right = questions.withIndex().count { (i, q) -> matches(q.get("answer"), c.body.optJSONArray("answers")?.opt(i)) }
        val a = st.act(ch, t, c.u, "test", right == questions.size, "$right of ${questions.size} answers are right")
        obj("action_id" to a.id, "status" to a.status, "correct" to right, "total" to questions.size)
    }
    get("team-challenges/teams/{id}") { c -> st.teamJson(c.team(), c.u) }
    post("team-challenges/teams/{id}/invites") { c ->
        val t = c.team()
        if (t.captain !== c.u) fail(403, "NOT_TEAM_CAPTAIN", "Only the team captain can invite")
        st.requireRunning(t.ch)
        val invitee = st.userByName(c.body.optString("username").trim()) ?: fail(404, "USER_NOT_FOUND", "No user with this name")
        if (st.myTeam(invitee, t.ch) != null) fail(409, "USER_ALREADY_IN_TEAM", "This user is already in a team of this challenge")
        if (t.limit != null && t.members.size >= t.limit) fail(409, "TEAM_FULL", "The team is full")
        val invite = Invite(st.nextId(), t, invitee).also { st.invites += it }
        st.notify(invitee, "Team invitation", "${c.u.username} invites you to team ${t.name} in \"${t.ch.optString("title")}\".")
        obj("invite_id" to invite.id, "status" to invite.status)
    }
    post("team-challenges/invites/{id}/revoke") { c ->
        val invite = c.invite()
        if (invite.team.captain !== c.u) fail(403, "NOT_TEAM_CAPTAIN", "Only the team captain can revoke invitations")
        if (invite.status != "pending") fail(409, "INVITE_NOT_PENDING", "This invitation is ${invite.status}")
        invite.status = "revoked"
        obj("invite_id" to invite.id, "status" to invite.status)
    }
    post("team-challenges/invites/{id}/respond") { c ->
        val invite = c.invite().takeIf { it.user === c.u } ?: fail(404, "INVITE_NOT_FOUND", "No such invitation")
        if (invite.status != "pending") fail(409, "INVITE_NOT_PENDING", "This invitation is ${invite.status}")
        when (c.body.optString("decision")) {
            "accept" -> st.join(c.u, invite.team, c.body.optBoolean("rules_accepted"))
            "decline" -> invite.status = "declined"
            else -> fail(422, "DECISION_INVALID", "decision must be accept or decline")
        }
        obj("invite_id" to invite.id, "status" to invite.status, "team_id" to invite.team.id)
    }
}
