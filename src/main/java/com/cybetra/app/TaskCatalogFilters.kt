/*
 * Holds every search filter and the sort key for a task catalog query. Text fields default to
 * empty, optional filters to null, and sort to newest.
 */
package com.cybetra.app

data class TaskCatalogFilters(
    val query: String = "",
    val categoryId: Long? = null,
    val taskType: String? = null,
    val taskId: String = "",
    val advertiser: String = "",
    val website: String = "",
    val verificationMode: String? = null,
    val minRewardCents: Long? = null,
    val maxRewardCents: Long? = null,
    val minTimeMinutes: Int? = null,
    val maxTimeMinutes: Int? = null,
    val repeatable: Boolean? = null,
    val sort: String = "newest",
)
