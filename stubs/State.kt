// Stand-in for the app's API server, which can't be had here: the in-memory state it answers from,
// loaded from stubs/data.json (accounts, tokens, tasks and attempts, the wallet ledger, notifications).
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal const val MIN = 60_000L
internal const val HOUR = 3_600_000L
internal const val DAY = 86_400_000L
internal val NULL: Any = JSONObject.NULL
internal val OPEN = setOf("active", "site_visit", "captcha_required")

internal class ApiError(val status: Int, val code: String, message: String, val challenge: JSONObject? = null) : RuntimeException(message)
internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

// org.json's basic API only, so Android's copy in android-all serves too.
internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
internal fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else List(length()) { optString(it) }
internal fun <T> Iterable<T>.arr(f: (T) -> Any? = { it }) = JSONArray().also { a -> forEach { a.put(f(it) ?: NULL) } }
internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v ?: NULL) } }
internal fun JSONObject.money(key: String, micros: Long): JSONObject = put("${key}_cents", micros / 10_000).put("${key}_micros", micros)
internal fun JSONObject.loc(key: String, locale: String): String = when (val v = opt(key)) {
    is JSONObject -> v.optString(locale).ifEmpty { v.optString("en") }
    null, NULL -> ""
    else -> v.toString()
}
internal fun iso(ms: Long) = Instant.ofEpochMilli(ms / 1000 * 1000).toString()
internal fun plainTime(ms: Long): String = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms))
internal fun usd(micros: Long) = "$" + BigDecimal.valueOf(micros, 6).setScale(2, RoundingMode.DOWN).toPlainString()

// A copy without what only the server may know.
internal fun strip(v: Any?): Any? = when (v) {
    is JSONObject -> JSONObject().also { o -> v.keys().forEach { k -> if (k !in SECRET) o.put(k, strip(v.get(k))) } }
    is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(strip(v.get(i))) }
    else -> v
}
private val SECRET = setOf("answer", "control_word", "review")

internal class User(val id: Long, val username: String, val email: String, val password: String, val j: JSONObject) {
    val totp: String? = j.optString("totp_secret").ifBlank { null }
    val emailVerified = j.optBoolean("email_verified", true)
    val boundInstallation: String? = j.optString("bound_installation").ifBlank { null }
    val code: String = j.optString("referral_code").ifBlank { "R" + id.toString(36).uppercase() }
    var referrer: User? = null
    var createdAt = 0L
    var points = j.optDouble("career_points", 0.0)
    var vipUntil = 0L
    var youtube = ""
    var locale = j.optString("locale", "en")
    var lastSeen = 0L
    var bonusDay = -1L
    var streakDay = -1L
    var streak = 0
    val hidden = mutableSetOf<Long>()
    fun json() = obj("id" to id, "username" to username, "email" to email, "email_verified_at" to (if (emailVerified) iso(createdAt) else null),
        "profile" to (j.optJSONObject("profile") ?: JSONObject()), "created_at" to iso(createdAt), "locale" to locale)
}

internal class Sess(val user: User, val access: String, val refresh: String, val accessExp: Long, val refreshExp: Long, val installation: String) { var revoked = false }
internal class TotpChallenge(val user: User, val expires: Long, val installation: String) { var tries = 0 }
internal class Captcha(val action: String, val presentation: String, val answer: List<String>, val expires: Long)
internal class Evidence(val id: Long, val name: String, val mime: String, val size: Int, val at: Long)
internal class Tx(val id: Long, val user: User, val type: String, val wallet: String, val micros: Long, val at: Long)
internal class Note(val id: Long, val user: User, val title: String, val body: String, val at: Long) { var readAt = 0L }

internal class Task(val j: JSONObject, val publishedAt: Long) {
    val id = j.getLong("id")
    val category: String = j.getString("category")
    val reward = if (j.has("reward_micros")) j.getLong("reward_micros") else j.optLong("reward_cents") * 10_000
    val inter: JSONObject? = j.optJSONObject("interaction")
    val kind get() = inter?.optString("kind").orEmpty()
    val minSeconds get() = inter?.optInt("minimum_active_seconds") ?: 0
    val isTest = j.optInt("is_test") == 1
    val slots: Int? = if (j.has("slots")) j.getInt("slots") else null
    val mode: String = j.optString("execution_mode", "single")
    val verification: String = j.optString("verification_mode", "advertiser")
    val minutes = j.optInt("time_limit_minutes", 60)
    val questions get() = inter?.optJSONArray("questions").objs()
    fun title(locale: String) = j.loc("title", locale)
}

internal class Attempt(val id: Long, val user: User, val task: Task, val startedAt: Long) {
    var status = "active"
    var deadline = startedAt + task.minutes * MIN
    var reward = task.reward
    var submittedAt = 0L
    var reviewedAt = 0L
    var note: String? = null
    var errorCode: String? = null
    var credited: Boolean? = null
    var revision = false
    var revised = false
    val evidence = mutableListOf<Evidence>()
    var quizAnswers: JSONArray? = null
    var tries = 0
    var score: Int? = null
    var phase: String? = null
    var phaseAt = startedAt
    var captchaQ: String? = null
    var captchaA: String? = null
    var wrong = 0
    var captchaFails = 0
    var active = 0
    var lastBeat = 0L
    var answer = ""
    var failure: String? = null
    var appealStatus: String? = null
    var appealReason: String? = null
    var appealNote: String? = null
    var appealAt = 0L
    var video = false
    val open get() = status in OPEN
}

internal class State(val d: JSONObject) {
    var offset = 0L
    val start = System.currentTimeMillis()
    fun now() = System.currentTimeMillis() + offset
    fun day(ms: Long = now()) = Math.floorDiv(ms, DAY)
    // Data times are relative to the start: "days_ago", "hours_ago", "starts_in_hours", "ends_in_hours".
    fun rel(o: JSONObject, key: String, sign: Int = -1) = start + sign * (o.optDouble(key, 0.0) * (if (key.startsWith("days")) DAY else HOUR)).toLong()
    private var seq = 10_000L
    fun nextId() = ++seq
    val rnd = SecureRandom()
    fun token(prefix: String) = prefix + List(32) { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")

    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Sess>()
    val refreshes = mutableMapOf<String, Sess>()
    val captchas = mutableMapOf<String, Captcha>()
    val failedLogins = mutableMapOf<String, Int>()
    val totps = mutableMapOf<String, TotpChallenge>()
    val ledger = mutableListOf<Tx>()
    val notes = mutableListOf<Note>()
    val attempts = mutableListOf<Attempt>()
    val transfers = mutableMapOf<String, JSONObject>()
    val adSessions = mutableMapOf<String, AdSession>()
    val videoSessions = mutableListOf<VideoSession>()
    val settled = mutableSetOf<String>()
    val contestRewards = mutableListOf<ContestReward>()
    val teams = mutableListOf<Team>()
    val invites = mutableListOf<Invite>()
    val actions = mutableListOf<ChallengeAction>()
    val appeals = mutableListOf<ChallengeAppeal>()
    val challengeSessions = mutableListOf<ChallengeSession>()
    var bannerViews = 0
    val apkCache = mutableMapOf<Int, ByteArray>()
    val categories = d.getJSONArray("earning_categories").objs()
    val tasks = (d.getJSONArray("tasks").objs() + series()).map { Task(it, rel(it, "days_ago")) }
    val version: JSONObject = d.getJSONObject("app_version")
    var versionCode = version.getInt("latest_version_code")
    var forceUpdate = version.optBoolean("force_update")

    init {
        val accounts = d.getJSONArray("accounts").objs()
        accounts.forEach { j ->
            users += User(j.getLong("id"), j.getString("username"), j.getString("email"), j.getString("password"), j).also {
                it.createdAt = rel(j, "days_ago")
                if (j.has("vip_days")) it.vipUntil = start + j.getLong("vip_days") * DAY
            }
        }
        accounts.forEach { j -> userByName(j.getString("username"))!!.referrer = userByName(j.optString("referrer")) }
        d.optJSONArray("ledger").objs().forEach { e -> credit(user(e), e.getString("type"), e.getString("wallet"), e.getLong("cents") * 10_000, rel(e, "days_ago")) }
        d.optJSONArray("attempts").objs().forEach { e ->
            val at = rel(e, "days_ago")
            val a = Attempt(nextId(), user(e), task(e.getLong("task"))!!, at - 20 * MIN).also { it.submittedAt = at - 10 * MIN; attempts += it }
            if (e.getString("status") == "approved") approve(a, at) else reject(a, null, e.getString("review_note"), at)
        }
        d.optJSONArray("notifications").objs().forEach { e ->
            notes += Note(nextId(), user(e), e.getString("title"), e.getString("body"), rel(e, "hours_ago")).also { if (e.optBoolean("read")) it.readAt = it.at }
        }
    }

    // Catalog filler from a template ("task_series"), so paging has two pages.
    private fun series() = d.optJSONArray("task_series").objs().flatMap { s ->
        (0 until s.getInt("count")).map { i ->
            JSONObject(s.getJSONObject("template").toString()).put("id", s.getLong("first_id") + i).put("title", s.getString("title").format(i + 1))
                .put("reward_cents", s.getInt("reward_cents") + i % 7).put("time_limit_minutes", 10 + i % 5 * 10).put("days_ago", 3 + i * 0.25)
        }
    }

    private fun user(e: JSONObject) = userByName(e.getString("user"))!!
    fun userByName(name: String) = users.firstOrNull { it.username.equals(name, true) }
    fun task(id: Long) = tasks.firstOrNull { it.id == id }
    fun category(code: String) = categories.firstOrNull { it.getString("code") == code } ?: obj("id" to 0, "code" to code, "name" to "Other")
    fun credit(u: User, type: String, wallet: String, micros: Long, at: Long = now()) = Tx(nextId(), u, type, wallet, micros, at).also { ledger += it }
    fun balance(u: User, wallet: String) = ledger.filter { it.user === u && it.wallet == wallet }.sumOf { it.micros }
    fun balancesJson(u: User) = JSONObject().also { o -> listOf("available", "advertising", "reserved", "referral").forEach { o.money(it, balance(u, it)) } }
    fun notify(u: User, title: String, body: String) { notes += Note(nextId(), u, title, body, now()) }

    // An approved reward moves money: available balance, career points, referral commissions up the chain.
    fun approve(a: Attempt, at: Long = now(), type: String = "task_reward") {
        a.status = "approved"; a.reviewedAt = at; a.errorCode = null; a.revision = false; a.credited = !a.task.isTest
        if (a.submittedAt == 0L) a.submittedAt = at
        if (a.task.isTest) return
        credit(a.user, type, "available", a.reward, at)
        a.user.points += d.optDouble("points_per_task", 1.0)
        var up = a.user.referrer
        d.optJSONArray("referral_percent").strs().forEach { p ->
            val u = up ?: return@forEach
            if (a.reward * p.toLong() >= 100) credit(u, "referral_commission", "referral", a.reward * p.toLong() / 100, at)
            up = u.referrer
        }
        if (at >= start) notify(a.user, "Task approved", "\"${a.task.title(a.user.locale)}\": ${usd(a.reward)}")
    }

    fun reject(a: Attempt, code: String?, note: String, at: Long = now()) {
        a.status = "rejected"; a.reviewedAt = at; a.errorCode = code; a.note = note; a.credited = false
        if (a.submittedAt == 0L) a.submittedAt = at
        if (at >= start) notify(a.user, "Task rejected", "\"${a.task.title(a.user.locale)}\": $note")
    }

    // What the clock brings due: deadlines, reviews (the task's "review" rule), appeals, contest payouts.
    fun tick() {
        val n = now()
        attempts.filter { it.open && !it.video && it.deadline < n }.forEach { it.status = "expired"; it.errorCode = "DEADLINE_PASSED" }
        attempts.filter { it.status == "under_review" }.forEach { a ->
            val r = a.task.j.optJSONObject("review")?.takeIf { a.submittedAt + it.optLong("after_minutes") * MIN <= n } ?: return@forEach
            when (if (a.revised) "approve" else r.optString("decision")) {
                "reject" -> reject(a, null, r.optString("note", "The report does not match the task"))
                "revise" -> {
                    a.status = "active"; a.revision = true; a.revised = true; a.reviewedAt = n; a.deadline = n + a.task.minutes * MIN
                    a.note = r.optString("note", "Add more detail")
                    notify(a.user, "Revision requested", a.note!!)
                }
                else -> approve(a)
            }
        }
        attempts.filter { it.appealStatus == "pending" && it.appealAt + d.optLong("appeal_review_minutes", 60) * MIN <= n }.forEach { a ->
            val accept = a.task.j.optJSONObject("review")?.optString("appeal") != "decline"
            a.appealStatus = if (accept) "accepted" else "rejected"
            a.appealNote = if (accept) "The appeal was accepted" else "The decision stands"
            if (accept) approve(a)
            notify(a.user, "Appeal reviewed", "Your appeal was ${a.appealStatus}.")
        }
        settleContests(n)
    }
}
