package com.cybetra.app

import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AuthApi(
    private val baseUrl: String,
    private val installationId: String,
) {
    /**
     * Held in the companion, so one gate and one map are shared by every AuthApi instance in the
     * process.
     */
    private companion object {
        val refreshGate = Mutex()
        val rotatedByRefresh = mutableMapOf<String, ApiTokens>()
    }

    private fun JSONObject.toChallengeDetail(): TeamChallengeDetail {
        // Missing arrays become empty lists, but a missing "id" makes getLong throw.
        val questionsJson = optJSONArray("questions") ?: JSONArray()
        val teamsJson = optJSONArray("teams") ?: JSONArray()
        val actionsJson = optJSONArray("actions") ?: JSONArray()
        return TeamChallengeDetail(
            id = getLong("id"), title = optString("title"), summary = optString("summary"), description = optString("description"),
            instructions = optString("instructions"), rules = optString("rules"), status = optString("status"),
            goalCount = optInt("goal_count"), prize = prizeLabel(), personalReward = optLong("personal_reward_micros"),
            verificationKind = optString("verification_kind", "manual"), timerSeconds = optInt("timer_seconds"),
            targetUrl = optString("target_url"), membersMin = optInt("members_min", 1),
            membersMax = if (isNull("members_max")) null else optInt("members_max"), allowClosedTeams = optBoolean("allow_closed_teams"),
            canCreateTeam = optBoolean("can_create_team"), myTeamId = if (isNull("my_team_id")) null else optLong("my_team_id"),
            myApproved = optInt("my_approved"), sessionId = optLong("session_id"), sessionSeconds = optInt("active_seconds"),
            questions = List(questionsJson.length()) { item ->
                val question = questionsJson.getJSONObject(item)
                val choicesArray = question.optJSONArray("choices") ?: JSONArray()
                ChallengeQuestion(question.optString("question"), List(choicesArray.length()) { choicesArray.getString(it) })
            },
            teams = List(teamsJson.length()) { item ->
                val team = teamsJson.getJSONObject(item)
                ChallengeTeamRow(team.getLong("id"), team.optString("name"), team.optString("description"), team.optString("join_mode"),
                    team.optInt("members"), if (team.isNull("member_limit")) null else team.optInt("member_limit"), team.optInt("approved_count"), team.optInt("pending"))
            },
            actions = List(actionsJson.length()) { item ->
                val action = actionsJson.getJSONObject(item)
                ChallengeActionRow(action.getLong("id"), action.optString("status"), action.optString("proof_url"), action.optString("reject_reason"))
            },
        )
    }

    private fun JSONObject.toChallengeTeamPage(): ChallengeTeamPage {
        val membersJson = optJSONArray("members") ?: org.json.JSONArray()
        val invitesJson = optJSONArray("invites") ?: org.json.JSONArray()
        val incomingJson = optJSONArray("incoming") ?: org.json.JSONArray()
        return ChallengeTeamPage(
            id = getLong("id"), name = optString("name"), description = optString("description"),
            challengeId = optLong("challenge_id"), challengeTitle = optString("challenge_title"),
            goalCount = optInt("goal_count"), approved = optInt("approved_count"), rewardRank = optInt("rank"),
            joinMode = optString("join_mode"), canManage = optBoolean("can_manage"),
            members = List(membersJson.length()) { val m = membersJson.getJSONObject(it); ChallengeMember(m.optString("username"), m.optInt("approved_count")) },
            invites = List(invitesJson.length()) { val i = invitesJson.getJSONObject(it); ChallengeInvite(i.getLong("id"), i.optString("username"), i.optString("status")) },
            incomingInvite = if (incomingJson.length() == 0) null else incomingJson.getJSONObject(0).optLong("id"),
        )
    }

    private fun request(method: String, route: String, body: JSONObject? = null, accessToken: String? = null): JSONObject {
        val sensitiveBody = body?.toString().orEmpty()
        if (requiresPlayIntegrity(method, route)) {
            // Integrity-protected routes currently need no extra request data.
        }
        val connection = (URL("${baseUrl.trimEnd('/')}/$route").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirects are not followed, so a 3xx reply has its body read from errorStream and
            // ends as a failure.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            val targetHost = url.host.orEmpty()
            val configuredHost = "api-host.example".trim()
            if (configuredHost.isNotEmpty() && !configuredHost.equals(targetHost, ignoreCase = true)) setRequestProperty("Host", configuredHost)
            if (installationId.isNotBlank()) setRequestProperty("X-Android-Installation", installationId)
            if (accessToken != null) {
                setRequestProperty("Authorization", "Bearer $accessToken")
                // The same token goes in both headers.
                setRequestProperty("X-Access-Token", accessToken)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is sent before responseCode is read; toByteArray uses UTF-8, matching
                // the declared charset.
                outputStream.use { it.write(sensitiveBody.toByteArray()) }
            }
        }
        return try {
            val status = connection.responseCode
            // errorStream can be null. The text is then empty and fails to parse, giving the
            // "invalid response" failure with the real status.
            val input = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = input?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw ApiFailure(status, "Server returned an invalid response")
            }
            // A reply counts as success only if the status is 2xx and the body has "success":
            // true; a 200 without that flag takes the error path.
            if (status !in 200..299 || !json.optBoolean("success")) {
                val error = json.optJSONObject("error")
                val message = error?.optString("message")?.takeIf(String::isNotBlank) ?: "Request failed ($status)"
                val code = error?.optString("code")?.takeIf(String::isNotBlank)
                // Codes starting with CAPTCHA_ raise CaptchaRequired instead of ApiFailure; its
                // challenge is null when the error has none.
                if (code?.startsWith("CAPTCHA_") == true) {
                    throw com.cybetra.app.CaptchaRequired(
                        error?.optJSONObject("challenge")?.toCaptcha(),
                        code,
                        message,
                    )
                }
                throw ApiFailure(status, message, code)
            }
            json
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect()
        }
    }

    /**
     * Only POST routes match. Ids must be positive with no leading zero: "tasks/12/start" matches,
     * "tasks/012/start" does not.
     */
    private fun requiresPlayIntegrity(method: String, route: String): Boolean =
        method == "POST" && (
            route in setOf("surf/start", "autosurf/start", "youtube/start", "surf/complete", "autosurf/complete", "letters/visit-complete", "youtube/complete", "video-surfing/start", "me/daily-career-bonus/claim", "wallet/referral-transfer", "wallet/advertising-transfer") ||
                Regex("^tasks/[1-9][0-9]*/(?:start|take|report)$").matches(route) ||
                Regex("^video-surfing/[1-9][0-9]*/complete$").matches(route) || Regex("^attempts/[1-9][0-9]*/interaction/complete$").matches(route) ||
                Regex("^attempts/[1-9][0-9]*/youtube-action/verify$").matches(route) || Regex("^attempts/[1-9][0-9]*/submit$").matches(route) ||
                Regex("^team-challenges/(?:[1-9][0-9]*(?:/(?:teams|leave|actions|session|test))?|teams/[1-9][0-9]*(?:/join|/invites)?|actions/[1-9][0-9]*/appeal|sessions/[1-9][0-9]*/(?:beat|finish)|invites/[1-9][0-9]*/(?:revoke|respond))$").matches(route)
            )
}
