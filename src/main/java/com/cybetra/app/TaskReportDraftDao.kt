/*
 * Saves, loads and deletes report drafts by attempt id through suspending Room calls.
 */
package com.cybetra.app

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TaskReportDraftDao {
    /**
     * Inserts a new row, or replaces the draft that has the same attemptId.
     */
    @Upsert
    suspend fun save(draft: TaskReportDraft)

    /**
     * Returns null when no draft exists.
     */
    @Query("SELECT * FROM task_report_drafts WHERE attemptId = :attemptId LIMIT 1")
    suspend fun find(attemptId: Long): TaskReportDraft?

    @Query("DELETE FROM task_report_drafts WHERE attemptId = :attemptId")
    suspend fun delete(attemptId: Long)
}
