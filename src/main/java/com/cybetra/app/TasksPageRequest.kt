/*
 * Turns a set of task-catalog filters into one GET query on the tasks endpoint and maps the
 * returned data object into a TaskCatalogPage. Each string value is URL-encoded by url, nullable
 * filters are added only when set, and the page size is fixed at 50.
 */
package com.cybetra.app

import android.net.Uri

private class TasksPageRequest(
    private val language: String,
    private val page: Int,
    private val sort: String,
    private val query: String,
    private val categoryId: Long?,
    private val minRewardCents: Long?,
    private val maxRewardCents: Long?,
    private val minTimeMinutes: Int?,
    private val maxTimeMinutes: Int?,
    private val repeatable: Boolean?,
    private val taskType: String?,
    private val taskId: String,
    private val advertiser: String,
    private val website: String,
    private val verificationMode: String?,
    private val api: AuthApi,
    private val accessToken: String,
) {
    suspend operator fun invoke(): TaskCatalogPage {
        // The page is raised to at least 1, so 0 or -3 is sent as page=1. Locale, page, per_page
        // and sort are sent on every request.
        val parameters = mutableListOf(
            "locale=${url(language)}",
            "page=${page.coerceAtLeast(1)}",
            "per_page=50",
            "sort=${url(sort)}",
        )
        // A blank query is left out. Otherwise it is trimmed and cut to its first 100 characters
        // before encoding.
        if (query.isNotBlank()) parameters += "q=${url(query.trim().take(100))}"
        categoryId?.let { parameters += "category_id=$it" }
        minRewardCents?.let { parameters += "min_reward_cents=$it" }
        maxRewardCents?.let { parameters += "max_reward_cents=$it" }
        minTimeMinutes?.let { parameters += "min_time_minutes=$it" }
        maxTimeMinutes?.let { parameters += "max_time_minutes=$it" }
        // The Boolean filter is sent as 1 or 0 rather than true or false.
        repeatable?.let { parameters += "repeatable=${if (it) 1 else 0}" }
        taskType?.let { parameters += "task_type=${url(it)}" }
        // Task id, advertiser and website are trimmed and left out when empty. Advertiser and
        // website are also capped at 120 characters.
        taskId.trim().takeIf(String::isNotEmpty)?.let { parameters += "task_id=${url(it)}" }
        advertiser.trim().takeIf(String::isNotEmpty)?.let { parameters += "advertiser=${url(it.take(120))}" }
        website.trim().takeIf(String::isNotEmpty)?.let { parameters += "website=${url(it.take(120))}" }
        verificationMode?.let { parameters += "verification_mode=${url(it)}" }
        val data = api.request(
            "GET",
            "tasks?${parameters.joinToString("&")}",
            accessToken = accessToken,
        ).getJSONObject("data")
        // Missing items give an empty list. A missing pagination object or key falls back to the
        // requested page, to 50, and to false for has_more.
        return TaskCatalogPage(
            items = data.optJSONArray("items")?.let { with(api) { it.toEarningTasks() } }.orEmpty(),
            page = data.optJSONObject("pagination")?.optInt("page", page) ?: page,
            perPage = data.optJSONObject("pagination")?.optInt("per_page", 50) ?: 50,
            hasMore = data.optJSONObject("pagination")?.optBoolean(
                "has_more", false
            ) ?: false,
        )
    }

    private fun url(value: String): String = Uri.encode(value)
}
