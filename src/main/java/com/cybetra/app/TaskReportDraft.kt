/*
 * Room row holding report text for one attempt; attemptId as primary key allows one draft per
 * attempt.
 */
package com.cybetra.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "task_report_drafts")
data class TaskReportDraft(
    @PrimaryKey val attemptId: Long,
    val reportText: String,
    val updatedAt: Long,
)
