/*
 * One page of catalog tasks, with its paging position.
 */
package com.cybetra.app

data class TaskCatalogPage(
    val items: List<EarningTask>,
    val page: Int,
    val perPage: Int,
    val hasMore: Boolean,
)
