// Stand-in for the app's API server, which can't be had here: surfing and autosurf, a letter's site
// visit, YouTube tasks and account binding, video surfing with watch time counted from heartbeats.
package standin

import org.json.JSONObject

internal class VideoSession(val id: Long, val user: User, val ad: JSONObject, val attempt: Attempt, val offer: JSONObject) {
    var watched = 0.0
    var lastBeat = 0L
    var playing = false
    var status = "active"
}

internal fun State.requireTime(a: Attempt, since: Long, code: String = "SURF_TIME_INCOMPLETE") {
    val need = a.task.minSeconds
    if ((now() - since) / 1000 < need) fail(422, code, "Stay on the page for at least $need seconds")
}

private fun State.videoSettings() = d.getJSONObject("video_surfing").getJSONObject("settings")

// An unwatched video of a campaign with views left; its price splits into reward and fee.
private fun State.videoOffer(u: User): Pair<JSONObject, JSONObject>? {
    val ad = d.getJSONObject("video_surfing").getJSONArray("campaigns").objs().firstOrNull { ad ->
        videoSessions.count { it.ad === ad && it.status == "completed" } < ad.getInt("views") &&
            videoSessions.none { it.user === u && it.ad === ad && it.status == "completed" }
    } ?: return null
    val price = ad.getLong("price_per_view_micros")
    val fee = price * videoSettings().optInt("commission_bps", 2000) / 10_000
    return ad to obj(
        "task_id" to ad.getLong("task_id"), "campaign_id" to ad.getLong("campaign_id"), "video_campaign_id" to ad.getLong("id"),
        "title" to ad.optString("title"), "description" to ad.optString("description"), "video_url" to ad.getString("video_url"),
        "required_watch_seconds" to ad.getInt("required_watch_seconds"), "max_playback_rate" to ad.optDouble("max_playback_rate", 1.0),
        "allow_pause" to ad.optBoolean("allow_pause", true), "reward_micros" to price - fee, "fee_micros" to fee,
        "total_cost_micros" to price, "is_test" to ad.optBoolean("is_test"),
    )
}

private fun Call.videoSession() = st.videoSessions.firstOrNull { it.id == id() && it.user === u }
    ?: fail(404, "SESSION_NOT_FOUND", "SESSION_NOT_FOUND: no such video session")

private fun State.beatJson(s: VideoSession) = obj(
    "session_id" to s.id, "watched_seconds" to s.watched.toInt(), "required_watch_seconds" to s.offer.getInt("required_watch_seconds"),
    "ready" to (s.watched >= s.offer.getInt("required_watch_seconds")), "is_playing" to s.playing,
)

private fun State.completeJson(s: VideoSession, again: Boolean) = obj(
    "session_id" to s.id, "status" to s.status, "reward_micros" to s.offer.getLong("reward_micros"), "fee_micros" to s.offer.getLong("fee_micros"),
    "payout_status" to if (s.attempt.task.isTest) "test" else "paid", "already_paid" to again,
)

private val YOUTUBE_URL = Regex("https://(www\\.|m\\.)?youtube\\.com/(@[\\w.-]{3,}|channel/UC[\\w-]{22})/?")

internal fun ApiStandIn.surfRoutes() {
    fun open(c: Call, category: String) = st.tasks.filter { it.category == category && st.blockReason(c.u, it) == null }
    for (auto in listOf(false, true)) {
        val prefix = if (auto) "autosurf" else "surf"
        val category = if (auto) "auto_surfing" else "surfing"
        get("$prefix/available") { c -> open(c, category).arr { st.taskJson(it, c.locale()) } }
        get("$prefix/list") { c ->
            st.tasks.filter { it.category == category }.arr { st.taskJson(it, c.locale()).put("available", st.blockReason(c.u, it) == null) }
        }
        post("$prefix/start") { c -> st.attemptJson(st.startAttempt(c.u, c.body.optLong("task_id"), setOf(category))) }
        post("$prefix/complete") { c ->
            val a = c.openAttempt(c.body.optLong("attempt_id"), setOf(category))
            st.requireTime(a, a.startedAt)
            st.approve(a)
            st.attemptJson(a)
        }
        post("$prefix/cancel") { c ->
            // Also ends a letter's site visit, which runs in the same surf timer.
            val a = c.openAttempt(c.body.optLong("attempt_id"), SURF_KINDS + "letters")
            a.status = "cancelled"; a.failure = c.body.optString("failure_code").ifBlank { null }; a.reviewedAt = st.now()
            obj("attempt_id" to a.id, "status" to a.status, "failure_code" to a.failure)
        }
    }
    get("exchange/tasks/surfings/available") { c -> obj("items" to open(c, "surfing").arr { st.taskJson(it, c.locale()) }) }
    get("exchange/tasks/surfings/automatic") { c -> obj("items" to open(c, "auto_surfing").arr { st.taskJson(it, c.locale()) }) }
    get("exchange/tasks/surfings/participating") { c ->
        obj("items" to st.tasks.filter { t -> t.category in SURF_KINDS && st.attempts.any { it.user === c.u && it.task === t } }.arr { st.taskJson(it, c.locale()) })
    }
    post("letters/visit-complete") { c ->
        val a = c.openAttempt(c.body.optLong("attempt_id"), setOf("letters"))
        if (a.phase != "site_visit") fail(409, "NOT_IN_SITE_VISIT", "Answer the letter first")
        st.requireTime(a, a.phaseAt)
        st.approve(a)
        st.attemptJson(a)
    }

    get("youtube/available") { c -> open(c, "youtube").arr { st.taskJson(it, c.locale()) } }
    post("youtube/start") { c -> st.attemptJson(st.startAttempt(c.u, c.body.optLong("task_id"), setOf("youtube"))) }
    post("youtube/complete") { c ->
        val a = c.openAttempt(c.body.optLong("attempt_id"), setOf("youtube"))
        st.requireTime(a, a.startedAt, "YOUTUBE_TIME_INCOMPLETE")
        val want = a.task.inter?.optString("answer").orEmpty()
        if (want.isEmpty() || want.equals(a.answer, true)) st.approve(a) else st.reject(a, "YOUTUBE_WRONG_ANSWER", "The answer about the video is wrong")
        st.attemptJson(a)
    }
    post("youtube/unavailable") { c ->
        val a = c.openAttempt(c.body.optLong("attempt_id"), setOf("youtube"))
        val reason = c.body.optString("reason_code").ifBlank { fail(422, "REASON_REQUIRED", "Say why the video can't be played") }
        a.status = "cancelled"; a.failure = reason; a.reviewedAt = st.now()
        c.u.hidden += a.task.id
        obj("attempt_id" to a.id, "status" to a.status, "reason_code" to reason)
    }
    get("me/social-accounts") { c -> obj("youtube" to c.u.youtube) }
    post("me/social-accounts") { c ->
        val url = c.body.optString("youtube").trim()
        if (url.isNotEmpty() && !url.matches(YOUTUBE_URL)) fail(422, "INVALID_YOUTUBE_URL", "Enter your channel link, e.g. https://www.youtube.com/@name")
        if (url.isNotEmpty() && st.users.any { it !== c.u && it.youtube.equals(url, true) }) fail(409, "YOUTUBE_ACCOUNT_TAKEN", "This channel is linked to another account")
        c.u.youtube = url
        obj("youtube" to url)
    }
    get("me/youtube/oauth") { obj("url" to "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&client_id=api-stand-in&scope=youtube.readonly&state=${st.token("yt_")}") }

    get("video-surfing/settings") { st.videoSettings() }
    get("video-surfing/available") { c -> obj("next" to st.videoOffer(c.u)?.second) }
    get("video-surfing/next") { c -> st.videoOffer(c.u).let { obj("available" to (it != null), "next" to it?.second) } }
    post("video-surfing/start") { c ->
        val settings = st.videoSettings()
        if (!settings.optBoolean("module_enabled", true)) fail(403, "DISABLED", "DISABLED: video surfing is switched off")
        if (st.videoSessions.count { it.user === c.u && it.status == "active" } >= settings.optInt("max_parallel_sessions_per_user", 1)) {
            fail(409, "SESSION_ACTIVE", "SESSION_ACTIVE: finish the open video session first")
        }
        val (ad, offer) = st.videoOffer(c.u) ?: fail(404, "NO_VIDEO", "NO_VIDEO: no videos are available right now")
        val task = Task(obj(
            "id" to ad.getLong("task_id"), "category" to "video", "title" to ad.optString("title"), "is_test" to (if (ad.optBoolean("is_test")) 1 else 0),
            "reward_micros" to offer.getLong("reward_micros"), "time_limit_minutes" to 60,
            "interaction" to obj("kind" to "video", "url" to ad.getString("video_url"), "minimum_active_seconds" to ad.getInt("required_watch_seconds")),
        ), st.start)
        val a = Attempt(st.nextId(), c.u, task, st.now()).also { it.video = true }
        st.attempts += a
        val s = VideoSession(st.nextId(), c.u, ad, a, offer).also { it.lastBeat = st.now() }
        st.videoSessions += s
        JSONObject(offer.toString()).put("session_id", s.id).put("attempt_id", a.id)
    }
    post("video-surfing/{id}/heartbeat") { c ->
        val s = c.videoSession()
        if (s.status != "active") fail(409, "SESSION_ENDED", "SESSION_ENDED: this video session has ended")
        val n = st.now()
        val playing = c.body.optBoolean("is_playing")
        val rate = c.body.optDouble("playback_rate", 1.0).takeIf { !it.isNaN() }?.coerceIn(0.0, s.offer.getDouble("max_playback_rate")) ?: 1.0
        // Time between beats while playing counts, 5 s per beat at most, times the allowed rate.
        if (playing || !st.videoSettings().optBoolean("pause_stops_timer", true)) s.watched += ((n - s.lastBeat) / 1000.0).coerceIn(0.0, 5.0) * rate
        s.lastBeat = n
        s.playing = playing
        st.beatJson(s)
    }
    post("video-surfing/{id}/complete") { c ->
        val s = c.videoSession()
        if (s.status == "completed") return@post st.completeJson(s, true)
        if (s.status != "active") fail(409, "SESSION_ENDED", "SESSION_ENDED: this video session has ended")
        val need = s.offer.getInt("required_watch_seconds")
        if (s.watched < need) fail(422, "TIME_INCOMPLETE", "TIME_INCOMPLETE: watch the video for $need seconds")
        s.status = "completed"
        st.approve(s.attempt, type = "video_reward")
        st.completeJson(s, false)
    }
    post("video-surfing/{id}/cancel") { c ->
        val s = c.videoSession()
        if (s.status != "active") fail(409, "SESSION_ENDED", "SESSION_ENDED: this video session has ended")
        s.status = "cancelled"
        s.attempt.status = "cancelled"
        obj("session_id" to s.id, "status" to s.status)
    }
}
