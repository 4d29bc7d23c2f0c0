package com.cybetra.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Suspend calls for team challenge actions, sessions, tests and invites, plus the helpers that turn
// challenge JSON into display values.
// Members used here but declared elsewhere in this class:
//   private fun JSONObject.toChallengeTeamPage(): ChallengeTeamPage
//   fun request(method: String, route: String, body: JSONObject? = null, accessToken: String): JSONObject
class AuthApi(
) {

    /**
     * The returned appeal_id is the appealId that uploadChallengeAppealFile expects.
     */
    suspend fun appealChallengeAction(accessToken: String, actionId: Long, reason: String): Long = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/actions/$actionId/appeal", JSONObject().put("reason", reason), accessToken)
            .getJSONObject("data")
            .getLong("appeal_id")
    }
    /**
     * The inner helper takes its arguments in a different order (context, uri, appealId, token),
     * so keep them matched when editing.
     */
    suspend fun uploadChallengeAppealFile(context: Context, accessToken: String, appealId: Long, uri: Uri): Unit =
        withContext(Dispatchers.IO) { uploadChallengeAppealFileInner(context, uri, appealId, accessToken) }

    suspend fun beginChallengeSession(accessToken: String, challengeId: Long): Long = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/$challengeId/session", JSONObject(), accessToken).getJSONObject("data").getLong("session_id")
    }

    suspend fun beatChallengeSession(accessToken: String, sessionId: Long): Int = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/sessions/$sessionId/beat", JSONObject(), accessToken).getJSONObject("data").getInt("active_seconds")
    }

    /**
     * Returns the whole response rather than unwrapping "data" as the calls above do.
     */
    suspend fun finishChallengeSession(accessToken: String, sessionId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/sessions/$sessionId/finish", JSONObject(), accessToken)
    }

    suspend fun submitChallengeTest(accessToken: String, challengeId: Long, answers: List<String>): JSONObject = withContext(Dispatchers.IO) {
        // Answers are sent as a JSON array in list order.
        request("POST", "team-challenges/$challengeId/test", JSONObject().put("answers", JSONArray(answers)), accessToken)
    }

    suspend fun challengeTeam(accessToken: String, teamId: Long): ChallengeTeamPage = withContext(Dispatchers.IO) {
        request("GET", "team-challenges/teams/$teamId", accessToken = accessToken).getJSONObject("data").toChallengeTeamPage()
    }

    suspend fun inviteChallengeMember(accessToken: String, teamId: Long, username: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/teams/$teamId/invites", JSONObject().put("username", username), accessToken)
    }

    suspend fun revokeChallengeInvite(accessToken: String, inviteId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/invites/$inviteId/revoke", JSONObject(), accessToken)
    }

    /**
     * rules_accepted is sent as given, even when declining.
     */
    suspend fun respondChallengeInvite(accessToken: String, inviteId: Long, accept: Boolean, rulesAccepted: Boolean): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "team-challenges/invites/$inviteId/respond", JSONObject()
            .put("decision", if (accept) "accept" else "decline")
            .put("rules_accepted", rulesAccepted), accessToken)
    }

    /**
     * A kind of "other" shows the free-text prize. Any other kind, including a missing one
     * (optString gives ""), formats prize_micros, which becomes 0 when absent. Advertising also
     * gets " · ads" appended.
     */
    private fun JSONObject.prizeLabel(): String = when (optString("prize_kind")) {
        "other" -> optString("prize_text")
        "advertising" -> "${formatUsdMicros(optLong("prize_micros"))} · ads"
        else -> formatUsdMicros(optLong("prize_micros"))
    }

    /**
     * Only id is required; getLong throws JSONException without it. Other fields fall back to "",
     * 0, or "manual" for verification_kind.
     */
    private fun JSONObject.toChallengeCard() = TeamChallengeCard(
        id = getLong("id"), title = optString("title"), summary = optString("summary"),
        status = optString("status"), goalCount = optInt("goal_count"),
        progress = optInt("progress"), teams = optInt("teams"),
        prizeLabel = prizeLabel(), personalReward = optLong("personal_reward_micros"),
        verificationKind = optString("verification_kind", "manual"),
        endsAt = optString("ends_at")
    )

}
