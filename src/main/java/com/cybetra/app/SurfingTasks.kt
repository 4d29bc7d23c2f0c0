/*
 * Picks one of four endpoints, such as autosurf/available or surf/list, and parses the data array
 * into earning tasks.
 */
package com.cybetra.app

suspend fun AuthApi.surfingTasks(automatic: Boolean, availableOnly: Boolean, accessToken: String): List<EarningTask> {
    val type = if (automatic) "autosurf" else "surf"
    val action = if (availableOnly) "available" else "list"
    return request("GET", "$type/$action", null, accessToken).getJSONArray("data").toEarningTasks()
}
