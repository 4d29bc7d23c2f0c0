// Stand-in for the app's API server, which can't be had here: categories, the task catalog and task
// attempts (start, evidence, submit, quiz, letters, interaction timing, cancel, appeal, history).
package standin

import org.json.JSONArray
import org.json.JSONObject

internal val SURF_KINDS = setOf("surfing", "auto_surfing")
private val REVIEWED = setOf("under_review", "approved", "rejected")

internal fun State.slotsLeft(t: Task): Int? =
    t.slots?.let { s -> (s - attempts.count { it.task === t && (it.open || it.status == "under_review" || it.status == "approved") }).coerceAtLeast(0) }

internal fun State.openAttempt(u: User) = attempts.firstOrNull { it.user === u && it.open && !it.video }

/** Why a user can't start a task now, or null when they can. */
internal fun State.blockReason(u: User, t: Task): ApiError? {
    val mine = attempts.filter { it.user === u && it.task === t }
    val repeatHours = t.j.optDouble("repeat_hours", if (t.category in SURF_KINDS) 24.0 else 0.0)
    return when {
        t.id in u.hidden -> ApiError(409, "TASK_UNAVAILABLE", "This task is not available to you")
        mine.any { it.open } -> ApiError(409, "TASK_IN_PROGRESS", "You are already doing this task")
        mine.any { it.status == "under_review" } -> ApiError(409, "TASK_UNDER_REVIEW", "Your report for this task is under review")
        t.mode != "repeatable" && t.category !in SURF_KINDS && mine.any { it.status in REVIEWED } ->
            ApiError(409, "TASK_ALREADY_DONE", "You have already done this task")
        mine.any { it.status == "approved" && it.reviewedAt > now() - (repeatHours * HOUR).toLong() } ->
            ApiError(409, "TASK_COOLDOWN", "This task can be repeated later")
        slotsLeft(t) == 0 -> ApiError(409, "NO_SLOTS", "All places for this task are taken")
        else -> null
    }
}

internal fun passScore(t: Task) = t.inter?.optInt("minimum_correct_percent", 100) ?: 100
internal fun maxTries(t: Task) = t.j.optInt("test_max_attempts", 3)

internal fun State.taskJson(t: Task, loc: String): JSONObject {
    val cat = category(t.category)
    val o = JSONObject().put("id", t.id).put("title", t.j.loc("title", loc)).put("description", t.j.loc("description", loc))
        .put("instructions", t.j.loc("instructions", loc)).money("reward", t.reward).put("time_limit_minutes", t.minutes)
        .put("category_id", cat.getLong("id")).put("category_code", t.category).put("category_name", cat.loc("name", loc))
        .put("task_type", t.j.optString("task_type")).put("is_test", if (t.isTest) 1 else 0)
        .put("difficulty", t.j.optString("difficulty", "normal")).put("available_slots", slotsLeft(t) ?: NULL)
        .put("verification_mode", t.verification).put("execution_mode", t.mode).put("published_at", iso(t.publishedAt))
        .put("advertiser", t.j.optString("advertiser")).put("website", t.j.optString("website"))
    t.inter?.let { o.put("interaction", strip(it)) }
    if (t.kind == "tests") o.put("test_question_count", t.questions.size).put("test_passing_score", passScore(t)).put("test_max_attempts", maxTries(t))
    return o
}

internal fun State.attemptJson(a: Attempt): JSONObject {
    val o = JSONObject().put("id", a.id).put("task_id", a.task.id).put("status", a.status).put("deadline_at", iso(a.deadline))
        .money("reward", a.reward).put("test_no_payout", a.task.isTest).put("revision_requested", a.revision)
        .put("review_note", a.note ?: NULL).put("phase", a.phase ?: NULL)
    a.errorCode?.let { o.put("error_code", it) }
    a.credited?.let { o.put("credited", it) }
    if (a.task.kind == "tests") {
        a.score?.let { o.put("quiz_score_percent", it) }
        o.put("quiz_attempts_remaining", (maxTries(a.task) - a.tries).coerceAtLeast(0))
    }
    a.task.inter?.let { o.put("interaction", strip(it)) }
    return o
}

/** The active attempt as attempts/active gives it: the task's fields plus the attempt's. */
private fun State.activeJson(a: Attempt, loc: String): JSONObject {
    val progress = JSONObject().put("active_seconds", a.active).put("minimum_active_seconds", a.task.minSeconds)
        .put("phase", a.phase.orEmpty()).put("captcha_question", a.captchaQ.orEmpty())
    if (a.task.kind == "tests") {
        a.score?.let { progress.put("quiz_score_percent", it) }
        progress.put("quiz_attempts_remaining", (maxTries(a.task) - a.tries).coerceAtLeast(0))
    }
    return taskJson(a.task, loc).put("attempt_id", a.id).put("attempt_status", a.status).put("deadline_at", iso(a.deadline))
        .money("reward", a.reward).put("review_note", a.note ?: NULL).put("revision_requested", a.revision)
        .put("interaction_progress", progress)
}

internal fun State.startAttempt(u: User, taskId: Long, allowed: Set<String>?): Attempt {
    val t = task(taskId) ?: fail(404, "TASK_NOT_FOUND", "No such task")
    val own = setOf("surfing", "auto_surfing", "youtube")
    if (if (allowed == null) t.category in own else t.category !in allowed) fail(422, "WRONG_TASK_KIND", "This task is started from its own section")
    if (openAttempt(u) != null) fail(409, "ATTEMPT_ACTIVE", "Finish or cancel your current task first")
    blockReason(u, t)?.let { throw it }
    return Attempt(nextId(), u, t, now()).also { a ->
        if (t.category == "letters") a.phase = "read"
        attempts += a
    }
}

internal fun Call.attempt(aid: Long = id()): Attempt =
    st.attempts.firstOrNull { it.id == aid && it.user === u && !it.video } ?: fail(404, "ATTEMPT_NOT_FOUND", "No such attempt")

internal fun Call.openAttempt(aid: Long = id(), kinds: Set<String>? = null): Attempt {
    val a = attempt(aid)
    if (!a.open) fail(409, "ATTEMPT_ENDED", "This attempt has already ended")
    if (kinds != null && a.task.category !in kinds) fail(422, "WRONG_TASK_KIND", "This attempt is finished from its own section")
    return a
}

internal fun matches(want: Any?, given: Any?): Boolean = when {
    given == null || given == NULL -> false
    want is JSONArray -> given is JSONArray && want.strs().map { it.trim().lowercase() }.toSet() == given.strs().map { it.trim().lowercase() }.toSet()
    else -> given.toString().trim().equals(want.toString().trim(), true)
}

private fun State.completeQuiz(a: Attempt, answers: JSONArray) {
    if (a.active < a.task.minSeconds) fail(422, "TIME_INCOMPLETE", "Study the material for at least ${a.task.minSeconds} seconds")
    val questions = a.task.questions
    a.quizAnswers = answers
    a.submittedAt = now()
    // Open questions without a key go to a reviewer.
    if (questions.any { !it.has("answer") }) { a.status = "under_review"; return }
    val total = questions.sumOf { it.optInt("points", 1) }.coerceAtLeast(1)
    val got = questions.withIndex().filter { (i, q) -> matches(q.get("answer"), answers.opt(i)) }.sumOf { it.value.optInt("points", 1) }
    a.tries++
    a.score = got * 100 / total
    when {
        got * 100 / total >= passScore(a.task) -> approve(a)
        a.tries >= maxTries(a.task) -> reject(a, "QUIZ_FAILED", "The test was not passed (${got * 100 / total}%)")
        else -> a.errorCode = "QUIZ_RETRY"
    }
}

/** A letter: read and answer, then a small check (captcha_required), then the site visit, then approval. */
private fun State.answerLetter(a: Attempt, answer: String) {
    val inter = a.task.inter!!
    a.errorCode = null
    when (a.phase) {
        "site_visit" -> fail(409, "SITE_VISIT_PENDING", "Visit the advertiser's site to finish the letter")
        "captcha" -> when {
            answer == a.captchaA -> letterPassed(a)
            ++a.captchaFails >= 3 -> reject(a, "LETTER_CAPTCHA_FAILED", "The check was failed too many times")
            else -> { a.phase = "read"; a.status = "active"; a.captchaQ = null; a.captchaA = null; a.errorCode = "LETTER_CAPTCHA_FAILED" }
        }
        else -> when {
            !answer.equals(inter.optString("answer"), true) -> {
                if (++a.wrong >= a.task.j.optInt("max_answer_attempts", 2)) reject(a, "LETTER_WRONG_ANSWER", "The answer is wrong")
                else a.errorCode = "LETTER_WRONG_ANSWER"
            }
            inter.optBoolean("captcha") -> {
                val x = 2 + rnd.nextInt(8)
                val y = 2 + rnd.nextInt(8)
                a.captchaQ = "$x + $y = ?"; a.captchaA = "${x + y}"; a.phase = "captcha"; a.status = "captcha_required"
            }
            else -> letterPassed(a)
        }
    }
}

private fun State.letterPassed(a: Attempt) {
    a.captchaQ = null
    if (a.task.inter!!.optString("url").isBlank()) approve(a)
    else { a.phase = "site_visit"; a.status = "site_visit"; a.phaseAt = now() }
}

internal fun ApiStandIn.taskRoutes() {
    get("earning/categories", 1) { c ->
        st.categories.sortedBy { it.optInt("sort_order") }.arr {
            obj("id" to it.getLong("id"), "code" to it.getString("code"), "name" to it.loc("name", c.locale()), "sort_order" to it.optInt("sort_order"))
        }
    }
    get("task/categories", 0) { c ->
        st.d.getJSONArray("task_types").objs().arr { obj("id" to it.getLong("id"), "code" to it.getString("code"), "name" to it.loc("name", c.locale())) }
    }
    get("tasks") { c ->
        val loc = c.locale()
        fun num(name: String) = c.q(name)?.let { it.toLongOrNull() ?: fail(422, "VALIDATION_ERROR", "$name must be a number") }
        var list = st.tasks.filter { st.blockReason(c.u, it) == null }
        c.q("q")?.lowercase()?.let { q ->
            list = list.filter { t -> t.id.toString() == q.removePrefix("#") || listOf("title", "description").any { k -> t.j.loc(k, loc).lowercase().contains(q) } }
        }
        num("category_id")?.let { id -> list = list.filter { st.category(it.category).getLong("id") == id } }
        c.q("task_type")?.let { v -> list = list.filter { it.j.optString("task_type") == v } }
        num("min_reward_cents")?.let { v -> list = list.filter { it.reward >= v * 10_000 } }
        num("max_reward_cents")?.let { v -> list = list.filter { it.reward <= v * 10_000 } }
        (num("min_minutes") ?: num("min_time_minutes"))?.let { v -> list = list.filter { it.minutes >= v } }
        (num("max_minutes") ?: num("max_time_minutes"))?.let { v -> list = list.filter { it.minutes <= v } }
        c.q("repeatable")?.let { v -> list = list.filter { (it.mode == "repeatable") == (v == "1" || v == "true") } }
        c.q("task_id")?.let { v -> list = list.filter { it.id.toString() == v.removePrefix("#") } }
        c.q("advertiser")?.let { v -> list = list.filter { it.j.optString("advertiser").contains(v, true) } }
        c.q("website")?.let { v -> list = list.filter { it.j.optString("website").contains(v, true) } }
        c.q("verification_mode")?.let { v -> list = list.filter { it.verification == v } }
        list = when (c.q("sort") ?: "newest") {
            "newest" -> list.sortedWith(compareByDescending<Task> { it.publishedAt }.thenByDescending { it.id })
            "oldest" -> list.sortedWith(compareBy<Task> { it.publishedAt }.thenBy { it.id })
            "reward_desc", "reward", "highest_reward" -> list.sortedByDescending { it.reward }
            "reward_asc", "lowest_reward" -> list.sortedBy { it.reward }
            "time_asc", "time", "fastest" -> list.sortedBy { it.minutes }
            "time_desc" -> list.sortedByDescending { it.minutes }
            "popular" -> list.sortedByDescending { t -> st.attempts.count { it.task === t } }
            else -> fail(422, "INVALID_SORT", "sort must be newest, oldest, reward_desc, reward_asc, time_asc, time_desc or popular")
        }
        val perPage = (num("per_page") ?: 50).toInt().coerceIn(1, 100)
        val page = (num("page") ?: 1).toInt().coerceAtLeast(1)
        val pages = ((list.size + perPage - 1) / perPage).coerceAtLeast(1)
        obj(
            "items" to list.drop((page - 1) * perPage).take(perPage).arr { st.taskJson(it, loc) },
            "pagination" to obj("total" to list.size, "page" to page, "per_page" to perPage, "pages" to pages, "has_more" to (page < pages)),
        )
    }
    post("tasks/{id}/start") { c -> st.attemptJson(st.startAttempt(c.u, c.id(), null)) }
    get("attempts/active") { c -> st.openAttempt(c.u)?.let { st.activeJson(it, c.locale()) } }
    get("attempts/history") { c ->
        val loc = c.locale()
        st.attempts.filter { it.user === c.u && !it.video && it.status in REVIEWED }.sortedByDescending { it.submittedAt }.arr { a ->
            JSONObject().put("id", a.id).put("task_id", a.task.id).put("status", a.status).put("title", a.task.j.loc("title", loc))
                .put("category_name", st.category(a.task.category).loc("name", loc)).put("submitted_at", iso(a.submittedAt))
                .put("reviewed_at", if (a.reviewedAt > 0) iso(a.reviewedAt) else NULL).put("review_note", a.note ?: NULL)
                .money("reward", a.reward).put("is_test", if (a.task.isTest) 1 else 0).put("appeal_status", a.appealStatus ?: NULL)
                .put("appeal_reason", a.appealReason ?: NULL).put("appeal_review_note", a.appealNote ?: NULL)
                .put("can_appeal", if (a.status == "rejected" && a.errorCode == null && a.appealStatus == null && a.reviewedAt > st.now() - 7 * DAY) 1 else 0)
                .put("revision_requested", a.revision)
        }
    }
    post("attempts/{id}/submit") { c ->
        val a = c.openAttempt()
        if (a.status != "active" || a.task.category in setOf("surfing", "auto_surfing", "youtube", "letters", "tests")) {
            fail(422, "WRONG_SUBMIT_ROUTE", "This task is finished from its own screen")
        }
        val items = c.body.optJSONArray("evidence").objs().filter { it.optString("value").isNotBlank() }
        a.report = items.arr()
        if (a.task.verification == "system") {
            // Checked at once against the task's control word.
            val given = (items.firstOrNull { it.optString("type") == "answer" } ?: items.firstOrNull())?.optString("value").orEmpty()
            if (given.isBlank()) fail(422, "ANSWER_REQUIRED", "Enter the control word")
            a.submittedAt = st.now()
            if (given.trim().equals(a.task.j.optString("control_word").trim(), true)) st.approve(a)
            else st.reject(a, "AUTO_CONTROL_WORD_INCORRECT", "The control word is incorrect")
        } else {
            if (items.isEmpty() && a.evidence.isEmpty()) fail(422, "EVIDENCE_REQUIRED", "Describe what you did or attach a file")
            if (a.task.j.optBoolean("file_required") && a.evidence.isEmpty()) fail(422, "FILE_REQUIRED", "Attach at least one screenshot")
            if (items.any { it.optString("type") == "url" && !it.optString("value").matches(Regex("(?i)https?://[^\\s/]+\\.\\S*")) }) {
                fail(422, "URL_INVALID", "The link is not valid")
            }
            a.status = "under_review"; a.submittedAt = st.now(); a.revision = false; a.errorCode = null
        }
        st.attemptJson(a)
    }
    post("attempts/{id}/cancel") { c ->
        val a = c.openAttempt()
        a.status = "cancelled"
        a.reviewedAt = st.now()
        obj("id" to a.id, "status" to a.status)
    }
    post("attempts/{id}/appeal") { c ->
        val a = c.attempt()
        val reason = c.body.optString("reason").trim()
        if (a.status != "rejected" || a.errorCode != null) fail(409, "APPEAL_NOT_ALLOWED", "Only a reviewer's rejection can be appealed")
        if (a.appealStatus != null) fail(409, "APPEAL_EXISTS", "This attempt has already been appealed")
        if (a.reviewedAt < st.now() - 7 * DAY) fail(409, "APPEAL_WINDOW_CLOSED", "Appeals are accepted for 7 days")
        if (reason.length < 10) fail(422, "APPEAL_REASON_TOO_SHORT", "Describe the reason in at least 10 characters")
        a.appealStatus = "pending"; a.appealReason = reason; a.appealAt = st.now()
        obj("attempt_id" to a.id, "appeal_status" to "pending")
    }
    get("attempts/{id}/evidence") { c ->
        val a = c.attempt()
        obj("evidence_ids" to a.evidence.arr { it.id }, "items" to a.evidence.arr { e ->
            obj("id" to e.id, "file_name" to e.name, "mime" to e.mime, "size" to e.size, "uploaded_at" to iso(e.at))
        })
    }
    post("attempts/{id}/evidence") { c ->
        val a = c.openAttempt()
        val file = c.file()
        val mime = file.checkUpload()
        if (a.evidence.size >= 5) fail(422, "EVIDENCE_LIMIT", "At most 5 files can be attached")
        val e = Evidence(st.nextId(), file.fileName.orEmpty(), mime, file.bytes.size, st.now())
        a.evidence += e
        obj("evidence_id" to e.id, "id" to e.id, "evidence_ids" to a.evidence.arr { it.id })
    }
    post("attempts/{id}/evidence/{id}/delete") { c ->
        val a = c.openAttempt()
        val e = a.evidence.firstOrNull { it.id == c.id(1) } ?: fail(404, "EVIDENCE_NOT_FOUND", "No such file")
        a.evidence.remove(e)
        obj("deleted" to true, "evidence_ids" to a.evidence.arr { it.id })
    }
    get("attempts/{id}/quiz-progress") { c -> obj("answers" to (c.attempt().quizAnswers ?: JSONArray())) }
    post("attempts/{id}/quiz-progress") { c ->
        val a = c.openAttempt(kinds = setOf("tests"))
        val answers = c.body.optJSONArray("answers") ?: fail(422, "ANSWERS_REQUIRED", "answers must be an array")
        if (answers.length() > a.task.questions.size) fail(422, "TOO_MANY_ANSWERS", "There are only ${a.task.questions.size} questions")
        a.quizAnswers = answers
        obj("saved" to true, "answers" to answers)
    }
    post("attempts/{id}/interaction/heartbeat") { c ->
        // Active time grows only between visible beats, at most 10 s per beat.
        val a = c.openAttempt()
        val n = st.now()
        if (c.body.optBoolean("visible") && a.lastBeat > 0) a.active += ((n - a.lastBeat) / 1000).coerceIn(0, 10).toInt()
        a.lastBeat = n
        obj("attempt_id" to a.id, "active_seconds" to a.active, "required_seconds" to a.task.minSeconds, "ready" to (a.active >= a.task.minSeconds))
    }
    post("attempts/{id}/interaction/complete") { c ->
        val a = c.openAttempt()
        when (a.task.category) {
            "tests" -> st.completeQuiz(a, c.body.optJSONArray("answers") ?: fail(422, "ANSWERS_REQUIRED", "Answer the questions"))
            "letters" -> st.answerLetter(a, c.body.optString("answer").trim())
            "youtube" -> a.answer = c.body.optString("answer").trim()
            else -> {
                if (a.active < a.task.minSeconds) fail(422, "TIME_INCOMPLETE", "Spend at least ${a.task.minSeconds} seconds on the task first")
                val want = a.task.inter?.optString("answer").orEmpty()
                if (want.isNotEmpty() && !want.equals(c.body.optString("answer").trim(), true)) st.reject(a, "WRONG_ANSWER", "The answer is wrong")
                else st.approve(a)
            }
        }
        st.attemptJson(a)
    }
    post("attempts/{id}/youtube-action/verify") { c ->
        val a = c.openAttempt(kinds = setOf("youtube_actions"))
        if (c.u.youtube.isBlank()) fail(422, "YOUTUBE_ACCOUNT_REQUIRED", "Link your YouTube channel in the profile first")
        st.approve(a)
        JSONObject().put("attempt_id", a.id).put("status", a.status).put("category_code", a.task.category).money("reward", a.reward)
    }
}
