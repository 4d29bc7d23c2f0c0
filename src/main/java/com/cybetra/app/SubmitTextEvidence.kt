/*
 * Submits one typed evidence item for an attempt and returns the attempt parsed from the response
 * data.
 */
package com.cybetra.app

import org.json.JSONArray
import org.json.JSONObject

suspend fun AuthApi.submitTextEvidenceWork(
    evidence: String,
    controlWord: Boolean,
    attemptId: Long,
    accessToken: String
): TaskAttempt {
    val normalized = evidence.trim()
    val type = when {
        controlWord -> "answer"
        normalized.startsWith("https://", true) || normalized.startsWith("http://", true) -> "url"
        else -> "text"
    }
    val evidenceValues = JSONArray().put(JSONObject().put("type", type).put("value", normalized))
    val data = request("POST", "attempts/$attemptId/submit", JSONObject().put("evidence", evidenceValues), accessToken).getJSONObject("data")
    return data.toTaskAttempt()
}
