/*
 * Loads the next leaderboard page for a contest from a cursor, appends its rows to the standings
 * state and advances the cursor. Any other failure sets a localized error and leaves both
 * untouched.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Picks the Ukrainian, English or Russian text for the given language code.
private fun pickText(languageCode: String, uk: String, en: String, ru: String): String =
    when (languageCode) {
        "uk" -> uk
        "ru" -> ru
        else -> en
    }

internal suspend fun loadMoreStandings(
    api: AuthApi,
    accessToken: String,
    contest: JSONObject,
    next: String,
    standings: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    languageCode: String,
    error: MutableState<String?>,
) {
    try {
        // The cursor is URL-encoded so characters such as & or = cannot break the query string.
        val path = "contests/${contest.optLong("id")}/leaderboard?cursor=${URLEncoder.encode(next, "UTF-8")}"
        val data = api.administrationContestData(route = path, accessToken = accessToken)
        val moreRows = contestRows(data.optJSONArray("items") ?: JSONArray())
        // Appends instead of replacing, so earlier pages stay. A new list is assigned, so
        // observers of the state see the change.
        standings.value = standings.value + moreRows
        // A blank or literal "null" next_cursor becomes null, which marks the last page.
        cursor.value = data.optString("next_cursor").takeUnless { it.isBlank() || it == "null" }
    } catch (cancel: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a load error.
        throw cancel
    } catch (ignored: Exception) {
        error.value = pickText(
            languageCode,
            "Не вдалося завантажити наступні місця.",
            "Could not load more positions.",
            "Не удалось загрузить следующие места.",
        )
    }
}
