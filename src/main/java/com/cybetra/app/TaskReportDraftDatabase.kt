/*
 * Room database holding only the drafts table, shared as one process-wide instance.
 */
package com.cybetra.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TaskReportDraft::class], version = 1, exportSchema = true)
abstract class TaskReportDraftDatabase : RoomDatabase() {
    abstract fun reportDrafts(): TaskReportDraftDao

    companion object {
        /**
         * Volatile makes an instance built on one thread visible to others.
         */
        @Volatile
        private var instance: TaskReportDraftDatabase? = null

        fun get(context: Context): TaskReportDraftDatabase = instance ?: synchronized(this) {
            // The second null check stops two threads that both saw null from building two
            // databases.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                TaskReportDraftDatabase::class.java,
                "cybetra-task-drafts.db",
            ).build().also { instance = it }
        }
    }
}
