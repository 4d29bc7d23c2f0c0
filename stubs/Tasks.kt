// Stand-in for the app's API server, which can't be had here: categories, the task catalog, and task attempts
// (start, evidence files, submit, quiz, letters, interaction time, cancel, appeal, history, YouTube actions).
package standin

import org.json.JSONArray
import org.json.JSONObject

internal val SURF_KINDS = setOf("surfing", "auto_surfing")
private val REVIEWED = setOf("under_review", "approved", "rejected")

private fun State.slotsLeft(t: Task) = t.slots?.let { s -> (s - attempts.count { it.task === t && (it.open || it.status in REVIEWED - "rejected") }).coerceAtLeast(0) }

private fun State.openAttempt(u: User) = attempts.firstOrNull { it.user === u && it.open && !it.video }

// Why a user can't start a task now, or null. Surf tasks repeat after "repeat_hours" (24); a wrong control word may be tried again.
internal fun State.blockReason(u: User, t: Task): ApiError? {
    val mine = attempts.filter { it.user === u && it.task === t }
    val repeatHours = t.j.optDouble("repeat_hours", if (t.category in SURF_KINDS) 24.0 else 0.0)
    return when {
        t.id in u.hidden -> ApiError(409, "TASK_UNAVAILABLE", "Task not available")
        mine.any { it.open || it.status == "under_review" } -> ApiError(409, "TASK_IN_PROGRESS", "You are already on this task")
        t.mode != "repeatable" && t.category !in SURF_KINDS && mine.any { it.status in REVIEWED && it.errorCode != "AUTO_CONTROL_WORD_INCORRECT" } -> ApiError(409, "TASK_ALREADY_DONE", "Task already done")
        mine.any { it.status == "approved" && it.reviewedAt > now() - (repeatHours * HOUR).toLong() } -> ApiError(409, "TASK_COOLDOWN", "Try this task again later")
        slotsLeft(t) == 0 -> ApiError(409, "NO_SLOTS", "No places left")
        else -> null
    }
}

private fun maxTries(t: Task) = t.j.optInt("test_max_attempts", 3)

internal fun State.taskJson(t: Task, loc: String): JSONObject {
    val cat = category(t.category)
    val o = JSONObject().put("id", t.id).put("title", t.title(loc)).put("description", t.j.loc("description", loc)).put("instructions", t.j.loc("instructions", loc))
        .money("reward", t.reward).put("time_limit_minutes", t.minutes).put("category_id", cat.getLong("id")).put("category_code", t.category)
        .put("category_name", cat.loc("name", loc)).put("task_type", t.j.optString("task_type")).put("is_test", if (t.isTest) 1 else 0)
        .put("difficulty", t.j.optString("difficulty", "normal")).put("available_slots", slotsLeft(t) ?: NULL).put("verification_mode", t.verification)
        .put("execution_mode", t.mode).put("published_at", iso(t.publishedAt)).put("interaction", strip(t.inter) ?: NULL)
    listOf("advertiser", "website").forEach { o.put(it, t.j.optString(it)) }
    if (t.kind == "tests") o.put("test_question_count", t.questions.size).put("test_passing_score", t.inter!!.optInt("minimum_correct_percent", 100)).put("test_max_attempts", maxTries(t))
    return o
}

private fun quiz(a: Attempt, o: JSONObject) = o.apply {
    if (a.task.kind == "tests") put("quiz_score_percent", a.score ?: NULL).put("quiz_attempts_remaining", (maxTries(a.task) - a.tries).coerceAtLeast(0))
}

internal fun State.attemptJson(a: Attempt) = quiz(a, JSONObject().put("id", a.id).put("task_id", a.task.id).put("status", a.status).put("deadline_at", iso(a.deadline))
    .money("reward", a.reward).put("test_no_payout", a.task.isTest).put("review_note", a.note ?: NULL).put("error_code", a.errorCode ?: NULL)
    .put("credited", a.credited ?: NULL).put("interaction", strip(a.task.inter) ?: NULL))

internal fun State.startAttempt(u: User, taskId: Long, allowed: Set<String>?): Attempt {
    val t = task(taskId) ?: fail(404, "TASK_NOT_FOUND", "No such task")
    if (if (allowed == null) t.category in SURF_KINDS + "youtube" else t.category !in allowed) fail(422, "WRONG_TASK_KIND", "Start this task in its own section")
    if (openAttempt(u) != null) fail(409, "ATTEMPT_ACTIVE", "Finish or cancel your current task first")
    blockReason(u, t)?.let { throw it }
    return Attempt(nextId(), u, t, now()).also { if (t.category == "letters") it.phase = "read"; attempts += it }
}

internal fun Call.openAttempt(aid: Long = id(), kinds: Set<String>? = null): Attempt {
    val a = attempt(aid)
    if (!a.open) fail(409, "ATTEMPT_ENDED", "This attempt has ended")
    if (kinds != null && a.task.category !in kinds) fail(422, "WRONG_TASK_KIND", "Finish this task in its own section")
    return a
}
private fun Call.attempt(aid: Long = id()) = st.attempts.firstOrNull { it.id == aid && it.user === u && !it.video } ?: fail(404, "ATTEMPT_NOT_FOUND", "No such attempt")

internal fun matches(want: Any?, given: Any?): Boolean = when {
    given == null || given == NULL -> false
    want is JSONArray -> given is JSONArray && want.strs().map { it.trim().lowercase() }.toSet() == given.strs().map { it.trim().lowercase() }.toSet()
    else -> given.toString().trim().equals(want.toString().trim(), true)
}

private fun requireActive(a: Attempt) { if (a.active < a.task.minSeconds) fail(422, "TIME_INCOMPLETE", "Spend ${a.task.minSeconds} s on the task first") }

// Open questions without a key go to a reviewer.
private fun State.completeQuiz(a: Attempt, answers: JSONArray) {
    requireActive(a)
    val questions = a.task.questions
    a.quizAnswers = answers
    a.submittedAt = now()
    if (questions.any { !it.has("answer") }) { a.status = "under_review"; return }
    val total = questions.sumOf { it.optInt("points", 1) }.coerceAtLeast(1)
    val score = questions.withIndex().filter { (i, q) -> matches(q.get("answer"), answers.opt(i)) }.sumOf { it.value.optInt("points", 1) } * 100 / total
    a.tries++
    a.score = score
    when {
        score >= a.task.inter!!.optInt("minimum_correct_percent", 100) -> approve(a)
        a.tries >= maxTries(a.task) -> reject(a, "QUIZ_FAILED", "The test was not passed ($score%)")
        else -> a.errorCode = "QUIZ_RETRY"
    }
}

// A letter: its question, then a small sum (captcha_required), then the site visit, then approval.
private fun State.answerLetter(a: Attempt, answer: String) {
    val inter = a.task.inter!!
    a.errorCode = null
    when {
        a.phase == "site_visit" -> fail(409, "SITE_VISIT_PENDING", "Visit the site to finish the letter")
        a.phase == "captcha" && answer == a.captchaA -> letterPassed(a)
        a.phase == "captcha" && ++a.captchaFails >= 3 -> reject(a, "LETTER_CAPTCHA_FAILED", "The check failed 3 times")
        a.phase == "captcha" -> { a.phase = "read"; a.status = "active"; a.captchaQ = null; a.errorCode = "LETTER_CAPTCHA_FAILED" }
        !answer.equals(inter.optString("answer"), true) ->
            if (++a.wrong >= a.task.j.optInt("max_answer_attempts", 2)) reject(a, "LETTER_WRONG_ANSWER", "The answer is wrong") else a.errorCode = "LETTER_WRONG_ANSWER"
        inter.optBoolean("captcha") -> {
            val (x, y) = List(2) { 2 + rnd.nextInt(8) }
            a.captchaQ = "$x + $y = ?"; a.captchaA = "${x + y}"; a.phase = "captcha"; a.status = "captcha_required"
        }
        else -> letterPassed(a)
    }
}

private fun State.letterPassed(a: Attempt) {
    a.captchaQ = null
    if (a.task.inter!!.optString("url").isBlank()) approve(a) else { a.phase = "site_visit"; a.status = "site_visit"; a.phaseAt = now() }
}

internal fun ApiStandIn.taskRoutes() {
    get("earning/categories", 1) { c ->
        st.categories.sortedBy { it.optInt("sort_order") }.arr { obj("id" to it.getLong("id"), "code" to it.getString("code"), "name" to it.loc("name", c.locale()), "sort_order" to it.optInt("sort_order")) }
    }
    get("task/categories", 0) { c -> st.d.getJSONArray("task_types").objs().arr { obj("id" to it.getLong("id"), "code" to it.getString("code"), "name" to it.loc("name", c.locale())) } }
    get("tasks") { c ->
        val loc = c.locale()
        fun num(vararg names: String) = names.firstNotNullOfOrNull { c.q(it) }?.let { it.toLongOrNull() ?: fail(422, "VALIDATION_ERROR", "${names[0]} must be a number") }
        var list = st.tasks.filter { st.blockReason(c.u, it) == null }
        fun keep(p: (Task) -> Boolean) { list = list.filter(p) }
        c.q("q")?.lowercase()?.let { q -> keep { t -> t.id.toString() == q.removePrefix("#") || t.title(loc).lowercase().contains(q) || t.j.loc("description", loc).lowercase().contains(q) } }
        num("category_id")?.let { id -> keep { st.category(it.category).getLong("id") == id } }
        c.q("task_type")?.let { v -> keep { it.j.optString("task_type") == v } }
        num("min_reward_cents")?.let { v -> keep { it.reward >= v * 10_000 } }
        num("max_reward_cents")?.let { v -> keep { it.reward <= v * 10_000 } }
        num("min_minutes", "min_time_minutes")?.let { v -> keep { it.minutes >= v } }
        num("max_minutes", "max_time_minutes")?.let { v -> keep { it.minutes <= v } }
        c.q("repeatable")?.let { v -> keep { (it.mode == "repeatable") == (v == "1" || v == "true") } }
        c.q("task_id")?.let { v -> keep { it.id.toString() == v.removePrefix("#") } }
        c.q("advertiser")?.let { v -> keep { it.j.optString("advertiser").contains(v, true) } }
        c.q("website")?.let { v -> keep { it.j.optString("website").contains(v, true) } }
        c.q("verification_mode")?.let { v -> keep { it.verification == v } }
        list = when (c.q("sort") ?: "newest") {
            "newest" -> list.sortedWith(compareByDescending<Task> { it.publishedAt }.thenByDescending { it.id })
            "oldest" -> list.sortedWith(compareBy<Task> { it.publishedAt }.thenBy { it.id })
            "reward_desc", "reward" -> list.sortedByDescending { it.reward }
            "reward_asc" -> list.sortedBy { it.reward }
            "time_asc", "time" -> list.sortedBy { it.minutes }
            "time_desc" -> list.sortedByDescending { it.minutes }
            "popular" -> list.sortedByDescending { t -> st.attempts.count { it.task === t } }
            else -> fail(422, "INVALID_SORT", "sort: newest, oldest, reward_desc, reward_asc, time_asc, time_desc, popular")
        }
        val perPage = (num("per_page") ?: 50).toInt().coerceIn(1, 100)
        val page = (num("page") ?: 1).toInt().coerceAtLeast(1)
        val pages = ((list.size + perPage - 1) / perPage).coerceAtLeast(1)
        obj("items" to list.drop((page - 1) * perPage).take(perPage).arr { st.taskJson(it, loc) },
            "pagination" to obj("total" to list.size, "page" to page, "per_page" to perPage, "pages" to pages, "has_more" to (page < pages)))
    }
    post("tasks/{id}/start") { c -> st.attemptJson(st.startAttempt(c.u, c.id(), null)) }
    get("attempts/active") { c ->
        st.openAttempt(c.u)?.let { a ->
            st.taskJson(a.task, c.locale()).put("attempt_id", a.id).put("attempt_status", a.status).put("deadline_at", iso(a.deadline)).money("reward", a.reward)
                .put("review_note", a.note ?: NULL).put("revision_requested", a.revision)
                .put("interaction_progress", quiz(a, obj("active_seconds" to a.active, "minimum_active_seconds" to a.task.minSeconds, "phase" to a.phase.orEmpty(), "captcha_question" to a.captchaQ.orEmpty())))
        }
    }
    get("attempts/history") { c ->
        st.attempts.filter { it.user === c.u && !it.video && it.status in REVIEWED }.sortedByDescending { it.submittedAt }.arr { a ->
            JSONObject().put("id", a.id).put("task_id", a.task.id).put("status", a.status).put("title", a.task.title(c.locale()))
                .put("category_name", st.category(a.task.category).loc("name", c.locale())).put("submitted_at", iso(a.submittedAt))
                .put("reviewed_at", if (a.reviewedAt > 0) iso(a.reviewedAt) else NULL).put("review_note", a.note ?: NULL).money("reward", a.reward)
                .put("is_test", if (a.task.isTest) 1 else 0).put("appeal_status", a.appealStatus ?: NULL).put("appeal_reason", a.appealReason ?: NULL)
                .put("appeal_review_note", a.appealNote ?: NULL).put("revision_requested", a.revision)
                .put("can_appeal", if (a.status == "rejected" && a.errorCode == null && a.appealStatus == null && a.reviewedAt > st.now() - 7 * DAY) 1 else 0)
        }
    }
    post("attempts/{id}/submit") { c ->
        val a = c.openAttempt(kinds = setOf("tasks"))
        if (a.status != "active") fail(409, "ATTEMPT_ENDED", "This attempt has ended")
        val items = c.body.optJSONArray("evidence").objs().filter { it.optString("value").isNotBlank() }
        a.submittedAt = st.now()
        if (a.task.verification == "system") {
            // Checked at once against the task's control word.
            val given = items.firstOrNull()?.optString("value") ?: fail(422, "ANSWER_REQUIRED", "Enter the control word")
            if (given.trim().equals(a.task.j.optString("control_word"), true)) st.approve(a) else st.reject(a, "AUTO_CONTROL_WORD_INCORRECT", "The control word is incorrect")
        } else {
            if (items.isEmpty() && a.evidence.isEmpty()) fail(422, "EVIDENCE_REQUIRED", "Write a report or attach a file")
            if (a.task.j.optBoolean("file_required") && a.evidence.isEmpty()) fail(422, "FILE_REQUIRED", "Attach a screenshot")
            a.status = "under_review"; a.revision = false; a.errorCode = null
        }
        st.attemptJson(a)
    }
    post("attempts/{id}/cancel") { c -> c.openAttempt().let { it.status = "cancelled"; it.reviewedAt = st.now(); obj("id" to it.id, "status" to it.status) } }
    post("attempts/{id}/appeal") { c ->
        val a = c.attempt()
        val reason = c.body.optString("reason").trim()
        if (a.status != "rejected" || a.errorCode != null || a.appealStatus != null || a.reviewedAt < st.now() - 7 * DAY) fail(409, "APPEAL_NOT_ALLOWED", "This attempt can't be appealed")
        if (reason.length < 10) fail(422, "APPEAL_REASON_TOO_SHORT", "Give a reason of at least 10 characters")
        a.appealStatus = "pending"; a.appealReason = reason; a.appealAt = st.now()
        obj("appeal_status" to "pending")
    }
    fun evidence(a: Attempt, o: JSONObject = JSONObject()) = o.put("evidence_ids", a.evidence.arr { it.id })
    get("attempts/{id}/evidence") { c -> evidence(c.attempt()) }
    post("attempts/{id}/evidence") { c ->
        val a = c.openAttempt()
        val e = c.upload()
        if (a.evidence.size >= 5) fail(422, "EVIDENCE_LIMIT", "5 files at most")
        a.evidence += e
        evidence(a, obj("evidence_id" to e.id, "id" to e.id))
    }
    post("attempts/{id}/evidence/{id}/delete") { c ->
        val a = c.openAttempt()
        if (!a.evidence.removeIf { it.id == c.id(1) }) fail(404, "EVIDENCE_NOT_FOUND", "No such file")
        evidence(a)
    }
    get("attempts/{id}/quiz-progress") { c -> obj("answers" to (c.attempt().quizAnswers ?: JSONArray())) }
    post("attempts/{id}/quiz-progress") { c ->
        val a = c.openAttempt(kinds = setOf("tests"))
        a.quizAnswers = c.body.optJSONArray("answers") ?: fail(422, "ANSWERS_REQUIRED", "answers must be an array")
        obj("answers" to a.quizAnswers)
    }
    post("attempts/{id}/interaction/heartbeat") { c ->
        // Active time grows only between visible beats, at most 10 s per beat.
        val a = c.openAttempt()
        if (c.body.optBoolean("visible") && a.lastBeat > 0) a.active += ((st.now() - a.lastBeat) / 1000).coerceIn(0, 10).toInt()
        a.lastBeat = st.now()
        obj("active_seconds" to a.active, "required_seconds" to a.task.minSeconds, "ready" to (a.active >= a.task.minSeconds))
    }
    post("attempts/{id}/interaction/complete") { c ->
        val a = c.openAttempt()
        val answer = c.body.optString("answer").trim()
        when (a.task.category) {
            "tests" -> st.completeQuiz(a, c.body.optJSONArray("answers") ?: fail(422, "ANSWERS_REQUIRED", "Answer the questions"))
            "letters" -> st.answerLetter(a, answer)
            "youtube" -> a.answer = answer
            else -> {
                requireActive(a)
                val want = a.task.inter?.optString("answer").orEmpty()
                if (want.isEmpty() || want.equals(answer, true)) st.approve(a) else st.reject(a, "WRONG_ANSWER", "The answer is wrong")
            }
        }
        st.attemptJson(a)
    }
    post("attempts/{id}/youtube-action/verify") { c ->
        val a = c.openAttempt(kinds = setOf("youtube_actions"))
        if (c.u.youtube.isBlank()) fail(422, "YOUTUBE_ACCOUNT_REQUIRED", "Link your YouTube channel first")
        st.approve(a)
        JSONObject().put("category_code", a.task.category).money("reward", a.reward)
    }
}
