/*
 * Cancels a surf attempt by posting its id to surf/cancel or, when automatic, autosurf/cancel, on
 * the IO dispatcher.
 */
package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuthApi.cancelSurf(attemptId: Long, automatic: Boolean, failureCode: String?, accessToken: String): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject().put("attempt_id", attemptId)
    // A manual cancel drops the failure code even if one is given.
    if (automatic && failureCode != null) body.put("failure_code", failureCode)
    request("POST", (if (automatic) "autosurf" else "surf") + "/cancel", body, accessToken)
}
