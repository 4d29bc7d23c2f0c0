// Stand-in for the app's API server, which can't be had here: team challenges (teams, membership rules,
// invites, proofs, timed sessions, tests, appeals with file uploads), rewards paid into the ledger.
package standin

import org.json.JSONObject

internal class Team(val id: Long, val ch: JSONObject, val name: String, val description: String, val joinMode: String, val limit: Int?, var captain: User) {
    val members = mutableListOf<User>()
    var prizePaid = false
}
internal class Invite(val id: Long, val team: Team, val user: User) { var status = "pending" }
internal class ChallengeAction(val id: Long, val ch: JSONObject, val team: Team, val user: User, val proof: String) {
    var status = "pending"
    var reason = ""
}
internal class ChallengeAppeal(val id: Long, val action: ChallengeAction, val reason: String) { val files = mutableListOf<Evidence>() }
internal class ChallengeSession(val id: Long, val ch: JSONObject, val user: User, val team: Team, var lastBeat: Long) {
    var active = 0
    var open = true
}

private val SESSION_KINDS = setOf("surfing", "youtube", "vk")

private fun State.challenges() = d.optJSONArray("team_challenges").objs()
private fun State.challenge(id: Long) = challenges().firstOrNull { it.getLong("id") == id } ?: fail(404, "CHALLENGE_NOT_FOUND", "No such challenge")
private fun State.chStatus(ch: JSONObject) = if (rel(ch, "ends_in_hours", 1) <= now()) "finished" else ch.optString("status", "active")
private fun State.myTeam(u: User, ch: JSONObject) = teams.firstOrNull { it.ch === ch && u in it.members }
private fun State.approvedCount(t: Team) = actions.count { it.team === t && it.status == "approved" }
private fun kind(ch: JSONObject) = ch.optString("verification_kind", "manual")

private fun State.requireActive(ch: JSONObject) {
    if (chStatus(ch) != "active") fail(409, "CHALLENGE_NOT_ACTIVE", "The challenge is not running")
}

private fun State.requireTeam(u: User, ch: JSONObject): Team {
    requireActive(ch)
    return myTeam(u, ch) ?: fail(409, "NOT_IN_TEAM", "Join a team of this challenge first")
}

private fun State.team(id: Long) = teams.firstOrNull { it.id == id } ?: fail(404, "TEAM_NOT_FOUND", "No such team")

private fun State.join(u: User, t: Team, rulesAccepted: Boolean) {
    if (!rulesAccepted) fail(422, "RULES_NOT_ACCEPTED", "Accept the challenge rules first")
    requireActive(t.ch)
    if (myTeam(u, t.ch) != null) fail(409, "ALREADY_IN_TEAM", "You are already in a team of this challenge")
    if (t.limit != null && t.members.size >= t.limit) fail(409, "TEAM_FULL", "The team is full")
    t.members += u
    invites.filter { it.user === u && it.team.ch === t.ch && it.status == "pending" }.forEach { it.status = if (it.team === t) "accepted" else "cancelled" }
}

/** An approved action pays the member's personal reward; the team's first reach of the goal pays the prize, shared. */
private fun State.approveAction(a: ChallengeAction) {
    a.status = "approved"
    val personal = a.ch.optLong("personal_reward_micros")
    if (personal > 0) credit(a.user, "challenge_reward", "available", personal, "challenge-action:${a.id}")
    val t = a.team
    if (t.prizePaid || approvedCount(t) < a.ch.optInt("goal_count", Int.MAX_VALUE)) return
    t.prizePaid = true
    val kind = a.ch.optString("prize_kind", "money")
    t.members.forEach { m ->
        if (kind != "other") credit(m, "challenge_prize", if (kind == "advertising") "advertising" else "available", a.ch.optLong("prize_micros") / t.members.size, "team:${t.id}")
        notify(m, "Challenge goal reached", "Team ${t.name} reached the goal of \"${a.ch.optString("title")}\".")
    }
}

private fun State.reviewAction(a: ChallengeAction, ok: Boolean, reason: String) {
    actions += a
    if (ok) approveAction(a) else { a.status = "rejected"; a.reason = reason }
}

private fun State.cardJson(ch: JSONObject, u: User): JSONObject {
    val mine = myTeam(u, ch)
    val progress = mine?.let { approvedCount(it) } ?: teams.filter { it.ch === ch }.maxOfOrNull { approvedCount(it) } ?: 0
    return obj(
        "id" to ch.getLong("id"), "title" to ch.optString("title"), "summary" to ch.optString("summary"), "status" to chStatus(ch),
        "goal_count" to ch.optInt("goal_count"), "progress" to progress, "teams" to teams.count { it.ch === ch },
        "prize_kind" to ch.optString("prize_kind", "money"), "prize_micros" to ch.optLong("prize_micros"), "prize_text" to ch.optString("prize_text"),
        "personal_reward_micros" to ch.optLong("personal_reward_micros"), "verification_kind" to kind(ch),
        "ends_at" to iso(rel(ch, "ends_in_hours", 1)),
    )
}

private fun State.detailJson(ch: JSONObject, u: User): JSONObject {
    val mine = myTeam(u, ch)
    val session = challengeSessions.firstOrNull { it.user === u && it.ch === ch && it.open }
    return cardJson(ch, u).put("description", ch.optString("description")).put("instructions", ch.optString("instructions"))
        .put("rules", ch.optString("rules")).put("timer_seconds", ch.optInt("timer_seconds")).put("target_url", ch.optString("target_url"))
        .put("members_min", ch.optInt("members_min", 1)).put("members_max", if (ch.has("members_max")) ch.getInt("members_max") else NULL)
        .put("allow_closed_teams", ch.optBoolean("allow_closed_teams")).put("can_create_team", chStatus(ch) == "active" && mine == null)
        .put("my_team_id", mine?.id ?: NULL).put("my_approved", actions.count { it.user === u && it.ch === ch && it.status == "approved" })
        .put("session_id", session?.id ?: 0).put("active_seconds", session?.active ?: 0)
        .put("questions", strip(ch.optJSONArray("questions") ?: org.json.JSONArray()))
        .put("teams", teams.filter { it.ch === ch }.arr { t ->
            obj("id" to t.id, "name" to t.name, "description" to t.description, "join_mode" to t.joinMode, "members" to t.members.size,
                "member_limit" to t.limit, "approved_count" to approvedCount(t), "pending" to actions.count { it.team === t && it.status == "pending" })
        })
        .put("actions", actions.filter { it.user === u && it.ch === ch }.arr { a ->
            obj("id" to a.id, "status" to a.status, "proof_url" to a.proof, "reject_reason" to a.reason)
        })
}

private fun State.teamJson(t: Team, u: User): JSONObject {
    val ranked = teams.filter { it.ch === t.ch }.sortedWith(compareByDescending<Team> { approvedCount(it) }.thenBy { it.id })
    val captain = t.captain === u
    return obj(
        "id" to t.id, "name" to t.name, "description" to t.description, "challenge_id" to t.ch.getLong("id"),
        "challenge_title" to t.ch.optString("title"), "goal_count" to t.ch.optInt("goal_count"), "approved_count" to approvedCount(t),
        "rank" to ranked.indexOf(t) + 1, "join_mode" to t.joinMode, "can_manage" to captain, "captain" to t.captain.username,
        "members" to t.members.arr { m -> obj("username" to m.username, "approved_count" to actions.count { it.team === t && it.user === m && it.status == "approved" }) },
        "invites" to invites.filter { captain && it.team === t && it.status == "pending" }.arr { obj("id" to it.id, "username" to it.user.username, "status" to it.status) },
        "incoming" to invites.filter { it.team === t && it.user === u && it.status == "pending" }.arr { obj("id" to it.id) },
    )
}

private fun State.seedTeams() = challenges().forEach { ch ->
    ch.optJSONArray("teams").objs().forEach { s ->
        val members = s.getJSONArray("members").strs().map { userByName(it)!! }
        val t = Team(nextId(), ch, s.getString("name"), s.optString("description"), s.optString("join_mode", "open"),
            if (s.has("member_limit")) s.getInt("member_limit") else null, members.first())
        t.members += members
        teams += t
        repeat(s.optInt("approved")) { i ->
            actions += ChallengeAction(nextId(), ch, t, members[i % members.size], ch.optString("target_url")).also { it.status = "approved" }
        }
    }
}

internal fun ApiStandIn.challengeRoutes() {
    st.seedTeams()
    get("team-challenges") { c -> obj("items" to st.challenges().arr { st.cardJson(it, c.u) }) }
    get("team-challenges/{id}") { c -> st.detailJson(st.challenge(c.id()), c.u) }
    post("team-challenges/{id}/teams") { c ->
        val ch = st.challenge(c.id())
        val b = c.body
        if (!b.optBoolean("rules_accepted")) fail(422, "RULES_NOT_ACCEPTED", "Accept the challenge rules first")
        st.requireActive(ch)
        if (st.myTeam(c.u, ch) != null) fail(409, "ALREADY_IN_TEAM", "You are already in a team of this challenge")
        val name = b.optString("name").trim()
        if (name.length !in 3..40) fail(422, "TEAM_NAME_INVALID", "The team name must be 3 to 40 characters")
        if (st.teams.any { it.ch === ch && it.name.equals(name, true) }) fail(409, "TEAM_NAME_TAKEN", "A team with this name exists")
        val mode = b.optString("join_mode", "open")
        if (mode !in setOf("open", "closed")) fail(422, "JOIN_MODE_INVALID", "join_mode must be open or closed")
        if (mode == "closed" && !ch.optBoolean("allow_closed_teams")) fail(422, "CLOSED_TEAMS_NOT_ALLOWED", "This challenge allows open teams only")
        val max = if (ch.has("members_max")) ch.getInt("members_max") else null
        val limit = if (b.has("member_limit")) b.getInt("member_limit") else max
        if (limit != null && (limit < ch.optInt("members_min", 1) || (max != null && limit > max))) {
            fail(422, "MEMBER_LIMIT_INVALID", "The member limit must be between ${ch.optInt("members_min", 1)} and ${max ?: "any"}")
        }
        val t = Team(st.nextId(), ch, name, b.optString("description").trim(), mode, limit, c.u)
        st.teams += t
        st.join(c.u, t, true)
        obj("team_id" to t.id, "id" to t.id)
    }
    post("team-challenges/teams/{id}/join") { c ->
        val t = st.team(c.id())
        if (t.joinMode == "closed" && st.invites.none { it.team === t && it.user === c.u && it.status == "pending" }) {
            fail(403, "TEAM_CLOSED", "This team accepts members by invitation only")
        }
        st.join(c.u, t, c.body.optBoolean("rules_accepted"))
        obj("team_id" to t.id, "members" to t.members.size)
    }
    post("team-challenges/{id}/leave") { c ->
        val ch = st.challenge(c.id())
        val t = st.myTeam(c.u, ch) ?: fail(409, "NOT_IN_TEAM", "You are not in a team of this challenge")
        t.members.remove(c.u)
        st.challengeSessions.filter { it.user === c.u && it.ch === ch }.forEach { it.open = false }
        if (t.members.isEmpty()) {
            st.teams.remove(t)
            st.invites.filter { it.team === t && it.status == "pending" }.forEach { it.status = "cancelled" }
        } else if (t.captain === c.u) t.captain = t.members.first()
        obj("left" to true, "team_id" to t.id)
    }
    post("team-challenges/{id}/actions") { c ->
        // Proof links are checked at once: they must lead to the challenge's site.
        val ch = st.challenge(c.id())
        val t = st.requireTeam(c.u, ch)
        if (kind(ch) != "manual") fail(422, "WRONG_VERIFICATION", "This challenge is verified another way")
        val proof = c.body.optString("proof_url").trim()
        val host = Regex("(?i)^https?://([^/?#:]+)").find(proof)?.groupValues?.get(1)?.lowercase()
            ?: fail(422, "INVALID_PROOF_URL", "The proof must be an http(s) link")
        if (st.actions.any { it.team === t && it.proof.equals(proof, true) }) fail(409, "DUPLICATE_PROOF", "This proof was already sent by your team")
        val want = ch.optString("proof_host").lowercase()
        val a = ChallengeAction(st.nextId(), ch, t, c.u, proof)
        st.reviewAction(a, want.isEmpty() || host == want || host.endsWith(".$want"), "The link does not lead to $want")
        obj("action_id" to a.id, "status" to a.status, "reject_reason" to a.reason)
    }
    post("team-challenges/actions/{id}/appeal") { c ->
        val a = st.actions.firstOrNull { it.id == c.id() && it.user === c.u } ?: fail(404, "ACTION_NOT_FOUND", "No such action")
        val reason = c.body.optString("reason").trim()
        if (a.status != "rejected" || st.chStatus(a.ch) !in setOf("active", "paused")) fail(409, "APPEAL_NOT_ALLOWED", "Only rejected actions of a running challenge can be appealed")
        if (st.appeals.any { it.action === a }) fail(409, "APPEAL_EXISTS", "This action has already been appealed")
        if (reason.length < 10) fail(422, "APPEAL_REASON_TOO_SHORT", "Describe the reason in at least 10 characters")
        val appeal = ChallengeAppeal(st.nextId(), a, reason)
        st.appeals += appeal
        obj("appeal_id" to appeal.id, "status" to "pending")
    }
    post("team-challenges/appeals/{id}/files") { c ->
        val appeal = st.appeals.firstOrNull { it.id == c.id() && it.action.user === c.u } ?: fail(404, "APPEAL_NOT_FOUND", "No such appeal")
        val file = c.file()
        val mime = file.checkUpload()
        if (appeal.files.size >= 3) fail(422, "FILE_LIMIT", "At most 3 files can be attached to an appeal")
        val e = Evidence(st.nextId(), file.fileName.orEmpty(), mime, file.bytes.size, st.now())
        appeal.files += e
        obj("file_id" to e.id, "files" to appeal.files.size)
    }
    post("team-challenges/{id}/session") { c ->
        val ch = st.challenge(c.id())
        val t = st.requireTeam(c.u, ch)
        if (kind(ch) !in SESSION_KINDS) fail(422, "WRONG_VERIFICATION", "This challenge has no timed sessions")
        val s = st.challengeSessions.firstOrNull { it.user === c.u && it.ch === ch && it.open }
            ?: ChallengeSession(st.nextId(), ch, c.u, t, st.now()).also { st.challengeSessions += it }
        obj("session_id" to s.id, "timer_seconds" to ch.optInt("timer_seconds"), "active_seconds" to s.active)
    }
    fun session(c: Call) = st.challengeSessions.firstOrNull { it.id == c.id() && it.user === c.u && it.open }
        ?: fail(409, "SESSION_ENDED", "This session has ended")
    post("team-challenges/sessions/{id}/beat") { c ->
        // Beats come every 5 s; a longer gap counts as at most 10 s.
        val s = session(c)
        val n = st.now()
        s.active += ((n - s.lastBeat) / 1000).coerceIn(0, 10).toInt()
        s.lastBeat = n
        obj("session_id" to s.id, "active_seconds" to s.active)
    }
    post("team-challenges/sessions/{id}/finish") { c ->
        val s = session(c)
        st.requireTeam(c.u, s.ch)
        val need = s.ch.optInt("timer_seconds")
        if (s.active < need) fail(422, "TIME_INCOMPLETE", "Keep the page open for $need active seconds (${s.active} so far)")
        s.open = false
        val a = ChallengeAction(st.nextId(), s.ch, s.team, c.u, s.ch.optString("target_url"))
        st.reviewAction(a, true, "")
        obj("action_id" to a.id, "status" to a.status, "active_seconds" to s.active)
    }
    post("team-challenges/{id}/test") { c ->
        val ch = st.challenge(c.id())
        val t = st.requireTeam(c.u, ch)
        if (kind(ch) != "tests") fail(422, "WRONG_VERIFICATION", "This challenge has no test")
        if (st.actions.any { it.user === c.u && it.ch === ch && it.status == "approved" }) fail(409, "ALREADY_PASSED", "You have already passed this test")
        val questions = ch.getJSONArray("questions").objs()
        val answers = c.body.optJSONArray("answers")
        val right = questions.withIndex().count { (i, q) -> matches(q.get("answer"), answers?.opt(i)) }
        val a = ChallengeAction(st.nextId(), ch, t, c.u, "test")
        st.reviewAction(a, right == questions.size, "$right of ${questions.size} answers are right")
        obj("action_id" to a.id, "status" to a.status, "correct" to right, "total" to questions.size)
    }
    get("team-challenges/teams/{id}") { c -> st.teamJson(st.team(c.id()), c.u) }
    post("team-challenges/teams/{id}/invites") { c ->
        val t = st.team(c.id())
        if (t.captain !== c.u) fail(403, "NOT_TEAM_CAPTAIN", "Only the team captain can invite")
        st.requireActive(t.ch)
        val invitee = st.userByName(c.body.optString("username").trim()) ?: fail(404, "USER_NOT_FOUND", "No user with this name")
        if (invitee === c.u || st.myTeam(invitee, t.ch) != null) fail(409, "USER_ALREADY_IN_TEAM", "This user is already in a team of this challenge")
        if (st.invites.any { it.team === t && it.user === invitee && it.status == "pending" }) fail(409, "INVITE_EXISTS", "This user is already invited")
        if (t.limit != null && t.members.size >= t.limit) fail(409, "TEAM_FULL", "The team is full")
        val invite = Invite(st.nextId(), t, invitee)
        st.invites += invite
        st.notify(invitee, "Team invitation", "${c.u.username} invites you to team ${t.name} in \"${t.ch.optString("title")}\".")
        obj("invite_id" to invite.id, "status" to invite.status)
    }
    post("team-challenges/invites/{id}/revoke") { c ->
        val invite = st.invites.firstOrNull { it.id == c.id() } ?: fail(404, "INVITE_NOT_FOUND", "No such invitation")
        if (invite.team.captain !== c.u) fail(403, "NOT_TEAM_CAPTAIN", "Only the team captain can revoke invitations")
        if (invite.status != "pending") fail(409, "INVITE_NOT_PENDING", "This invitation is already ${invite.status}")
        invite.status = "revoked"
        obj("invite_id" to invite.id, "status" to invite.status)
    }
    post("team-challenges/invites/{id}/respond") { c ->
        val invite = st.invites.firstOrNull { it.id == c.id() && it.user === c.u } ?: fail(404, "INVITE_NOT_FOUND", "No such invitation")
        if (invite.status != "pending") fail(409, "INVITE_NOT_PENDING", "This invitation is already ${invite.status}")
        when (c.body.optString("decision")) {
            "accept" -> st.join(c.u, invite.team, c.body.optBoolean("rules_accepted"))
            "decline" -> invite.status = "declined"
            else -> fail(422, "DECISION_INVALID", "decision must be accept or decline")
        }
        obj("invite_id" to invite.id, "status" to invite.status, "team_id" to invite.team.id)
    }
}
