/*
 * Creates a team in a challenge by posting its settings to that challenge's teams path on the IO
 * dispatcher.
 */
package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuthApi.createChallengeTeam(name: String, description: String, joinMode: String, rulesAccepted: Boolean, memberLimit: Int?, challengeId: Long, accessToken: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("name", name).put("description", description).put("join_mode", joinMode).put("rules_accepted", rulesAccepted)
    // A null limit leaves the key out of the body rather than sending null.
    if (memberLimit != null) body.put("member_limit", memberLimit)
    // The challenge id goes only in the path, never in the body.
    request("POST", "team-challenges/$challengeId/teams", body, accessToken)
}
