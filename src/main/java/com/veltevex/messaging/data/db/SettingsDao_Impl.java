/*
 * Persists and reads ZoneStateNotification rows, each holding an id, a zone state number and an
 * optional customAlertLevel string, using Room over SQLite. Inserts and the delete-all run as
 * transactional writes through CoroutinesRoom.execute. The read runs as a non-transactional query
 * with a cancellation signal and returns every row. The insert adapter and the delete statement
 * are created once in the constructor and reused by each call.
 */
package com.veltevex.messaging.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevex.messaging.data.entities.ZoneStateNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class SettingsDao_Impl extends SettingsDao {
  /**
   * Database used by every query and transaction in this DAO.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ZoneStateNotification> __insertionAdapterOfZoneStateNotification;

  private final SharedSQLiteStatement __preparedStmtOfDeleteZoneStateNotifications;

  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZoneStateNotification = new EntityInsertionAdapter<ZoneStateNotification>(__db) {
      @Override
      public String createQuery() {
        // On a unique or primary key conflict the stored row is replaced instead of the insert
        // aborting.
        return "INSERT OR REPLACE INTO `ZoneStateNotification` (`id`,`_zoneState`,`customAlertLevel`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneStateNotification value) {
        stmt.bindLong(1, value.getId());
        // Bind positions 1 to 3 match the column order in createQuery; the zone state goes through
        // bindLong as a whole number.
        stmt.bindLong(2, value.get_zoneState());
        // A null customAlertLevel is written as SQL NULL and read back as null by
        // getZoneStateNotifications.
        if (value.getCustomAlertLevel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCustomAlertLevel());
        }
      }
    };
    this.__preparedStmtOfDeleteZoneStateNotifications = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from zoneStateNotification";
        return _query;
      }
    };
  }

  @Override
  public Object insertZoneStateNotifications(final List<ZoneStateNotification> zoneStateNotifications,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One transaction covers the whole list, so a failure on any row rolls back all rows
        // inserted by this call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfZoneStateNotification.insert(zoneStateNotifications);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteZoneStateNotifications(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before and released after the transaction, so the compiled DELETE returns to
        // the shared slot for the next call even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteZoneStateNotifications.acquire();
        __db.beginTransaction();
        try {
          // No WHERE clause: every ZoneStateNotification row is removed.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteZoneStateNotifications.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getZoneStateNotifications(
      final Continuation<? super List<ZoneStateNotification>> continuation) {
    // Columns are aliased to their bare names so the name lookups below find them. There is no
    // ORDER BY, so list order follows whatever order SQLite returns.
    final String _sql = "select `zoneStateNotification`.`id` AS `id`, `zoneStateNotification`.`_zoneState` AS `_zoneState`, `zoneStateNotification`.`customAlertLevel` AS `customAlertLevel` from zoneStateNotification";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ZoneStateNotification>>() {
      @Override
      public List<ZoneStateNotification> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZoneState = CursorUtil.getColumnIndexOrThrow(_cursor, "_zoneState");
          final int _cursorIndexOfCustomAlertLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "customAlertLevel");
          // Sized from the row count; an empty table yields an empty list, never null.
          final List<ZoneStateNotification> _result = new ArrayList<ZoneStateNotification>(_cursor.getCount());
          // Each row becomes one ZoneStateNotification in cursor order, with a NULL
          // customAlertLevel mapped to null.
          while(_cursor.moveToNext()) {
            final ZoneStateNotification _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpZoneState;
            _tmpZoneState = _cursor.getInt(_cursorIndexOfZoneState);
            final String _tmpCustomAlertLevel;
            if (_cursor.isNull(_cursorIndexOfCustomAlertLevel)) {
              _tmpCustomAlertLevel = null;
            } else {
              _tmpCustomAlertLevel = _cursor.getString(_cursorIndexOfCustomAlertLevel);
            }
            _item = new ZoneStateNotification(_tmpId,_tmpZoneState,_tmpCustomAlertLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor and pooled query are freed on every path; the query must not be used after
          // release.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Empty because every column binds directly as an int, long or String, so no type converters are
   * needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
