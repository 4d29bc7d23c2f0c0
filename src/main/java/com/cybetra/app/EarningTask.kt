/*
 * Immutable task record with value equality that holds its category's id, code and name as plain
 * fields rather than an EarningCategory reference.
 */
package com.cybetra.app

/**
 * Callers must pass the first ten fields, while every later one has a default of null,
 * "advertiser" or "single".
 */
data class EarningTask(
    val id: Long,
    val title: String,
    val description: String,
    val instructions: String,
    val rewardCents: Long,
    val timeLimitMinutes: Int,
    val categoryId: Long,
    val categoryCode: String,
    val categoryName: String,
    val isTest: Boolean,
    val interaction: InteractionConfig? = null,
    val difficulty: String? = null,
    val availableSlots: Int? = null,
    val verificationMode: String = "advertiser",
    val executionMode: String = "single",
    val publishedAt: String? = null,
    val testQuestionCount: Int? = null,
    val testPassingScore: Int? = null,
    val testMaxAttempts: Int? = null,
)
