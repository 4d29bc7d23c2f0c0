package com.cybetra.app

// One task type of the catalog filter, as AuthApi.taskTypeCategories reads it.
data class TaskTypeCategory(
    val id: Long,
    val code: String,
    val name: String,
)
