/*
 * Fetches contest data with a GET on the IO dispatcher and returns only the response's data
 * object.
 */
package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuthApi.administrationContestData(route: String, accessToken: String): JSONObject = withContext(Dispatchers.IO) {
    // Any other route throws IllegalArgumentException before a request is made.
    require(route == "contests" || route.startsWith("contests/") || route.startsWith("contests?"))
    request("GET", route, accessToken = accessToken).getJSONObject("data")
}
