package com.cybetra.app

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TaskReportDraftDao_Impl(
  __db: RoomDatabase,
) : TaskReportDraftDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfTaskReportDraft: EntityUpsertAdapter<TaskReportDraft>
  init {
    this.__db = __db
    this.__upsertAdapterOfTaskReportDraft = EntityUpsertAdapter<TaskReportDraft>(object :
        EntityInsertAdapter<TaskReportDraft>() {
      protected override fun createQuery(): String =
          "INSERT INTO `task_report_drafts` (`attemptId`,`reportText`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskReportDraft) {
        statement.bindLong(1, entity.attemptId)
        statement.bindText(2, entity.reportText)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<TaskReportDraft>() {
      protected override fun createQuery(): String =
          "UPDATE `task_report_drafts` SET `attemptId` = ?,`reportText` = ?,`updatedAt` = ? WHERE `attemptId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskReportDraft) {
        statement.bindLong(1, entity.attemptId)
        statement.bindText(2, entity.reportText)
        statement.bindLong(3, entity.updatedAt)
        statement.bindLong(4, entity.attemptId)
      }
    })
  }

  public override suspend fun save(draft: TaskReportDraft): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfTaskReportDraft.upsert(_connection, draft)
  }

  public override suspend fun find(attemptId: Long): TaskReportDraft? {
    val _sql: String = "SELECT * FROM task_report_drafts WHERE attemptId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptId)
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfReportText: Int = getColumnIndexOrThrow(_stmt, "reportText")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TaskReportDraft?
        if (_stmt.step()) {
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpReportText: String
          _tmpReportText = _stmt.getText(_columnIndexOfReportText)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = TaskReportDraft(_tmpAttemptId,_tmpReportText,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(attemptId: Long) {
    val _sql: String = "DELETE FROM task_report_drafts WHERE attemptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
