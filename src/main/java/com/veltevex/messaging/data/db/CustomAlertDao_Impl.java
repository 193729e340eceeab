/*
 * Stores and reads alert settings rows in the CustomAlertEntity table through Room on a SQLite
 * database. Each DAO method wraps its SQL in a Callable and hands it to CoroutinesRoom.execute, so
 * callers use them as suspend functions that finish through the Continuation. Writes run inside an
 * explicit transaction that commits only after setTransactionSuccessful. The one read binds an
 * option string, maps at most one row to a CustomAlertEntity, and frees its cursor and query in a
 * finally block. The insert adapter and the delete statement are built once in the constructor and
 * reused for the DAO's lifetime.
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

import com.veltevex.messaging.data.entities.CustomAlertEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class CustomAlertDao_Impl extends CustomAlertDao {
  /**
   * Database shared by every method; both the insert adapter and the delete statement are tied to
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement and its bind logic, reused by each insertCustomAlerts call.
   */
  private final EntityInsertionAdapter<CustomAlertEntity> __insertionAdapterOfCustomAlertEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCustomAlerts;

  public CustomAlertDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCustomAlertEntity = new EntityInsertionAdapter<CustomAlertEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that breaks a unique or primary key constraint replaces the
        // stored row instead of aborting the insert.
        return "INSERT OR REPLACE INTO `CustomAlertEntity` (`id`,`option`,`soundIntensity`,`soundFrequency`,`hapticIntensity`,`hapticFrequency`,`strobeIntensity`,`strobeFrequency`,`duration`,`alertBytes`,`repeatAlertBytes`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CustomAlertEntity value) {
        // Positions 1 to 11 follow the column order in createQuery; reordering either side alone
        // would write values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // A null option is stored as SQL NULL, and such a row can't later be found by
        // getCustomAlert, whose option=? test never matches NULL.
        if (value.getOption() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOption());
        }
        stmt.bindLong(3, value.getSoundIntensity());
        stmt.bindLong(4, value.getSoundFrequency());
        stmt.bindLong(5, value.getHapticIntensity());
        stmt.bindLong(6, value.getHapticFrequency());
        stmt.bindLong(7, value.getStrobeIntensity());
        stmt.bindLong(8, value.getStrobeFrequency());
        stmt.bindLong(9, value.getDuration());
        // The two byte fields are bound through bindLong like the int fields and are read back
        // with getLong in getCustomAlert.
        stmt.bindLong(10, value.getAlertBytes());
        stmt.bindLong(11, value.getRepeatAlertBytes());
      }
    };
    this.__preparedStmtOfDeleteCustomAlerts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from customAlertEntity";
        return _query;
      }
    };
  }

  @Override
  public Object insertCustomAlerts(final List<CustomAlertEntity> customAlerts,
      final Continuation<? super Unit> continuation) {
    // The true flag marks this as a transactional write for CoroutinesRoom, which runs the
    // Callable and resumes the continuation with its Unit result.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The whole list is written in one transaction: if any row's insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row from this
        // call. An empty list commits with no changes.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCustomAlertEntity.insert(customAlerts);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteCustomAlerts(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction starts and released only after
        // it ends, so the compiled DELETE can be handed to the next caller once this one is done.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCustomAlerts.acquire();
        __db.beginTransaction();
        try {
          // Deletes every row, since the statement has no WHERE clause.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteCustomAlerts.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getCustomAlert(final String option,
      final Continuation<? super CustomAlertEntity> continuation) {
    final String _sql = "select * from customAlertEntity where option=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null option is bound as NULL, but option=? is never true for NULL in SQL, so a null
    // argument always yields a null result.
    if (option == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, option);
    }
    // Passed to execute so that cancelling the coroutine can abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CustomAlertEntity>() {
      @Override
      public CustomAlertEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if a column is missing from the result, so a table
          // without one of these eleven columns fails here rather than reading wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOption = CursorUtil.getColumnIndexOrThrow(_cursor, "option");
          final int _cursorIndexOfSoundIntensity = CursorUtil.getColumnIndexOrThrow(_cursor, "soundIntensity");
          final int _cursorIndexOfSoundFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "soundFrequency");
          final int _cursorIndexOfHapticIntensity = CursorUtil.getColumnIndexOrThrow(_cursor, "hapticIntensity");
          final int _cursorIndexOfHapticFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "hapticFrequency");
          final int _cursorIndexOfStrobeIntensity = CursorUtil.getColumnIndexOrThrow(_cursor, "strobeIntensity");
          final int _cursorIndexOfStrobeFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "strobeFrequency");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfAlertBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "alertBytes");
          final int _cursorIndexOfRepeatAlertBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatAlertBytes");
          final CustomAlertEntity _result;
          // Only the first matching row is mapped. If several rows share the option, the rest are
          // ignored, and which one comes first is not fixed because the query has no ORDER BY.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpOption;
            if (_cursor.isNull(_cursorIndexOfOption)) {
              _tmpOption = null;
            } else {
              _tmpOption = _cursor.getString(_cursorIndexOfOption);
            }
            final int _tmpSoundIntensity;
            _tmpSoundIntensity = _cursor.getInt(_cursorIndexOfSoundIntensity);
            final int _tmpSoundFrequency;
            _tmpSoundFrequency = _cursor.getInt(_cursorIndexOfSoundFrequency);
            final int _tmpHapticIntensity;
            _tmpHapticIntensity = _cursor.getInt(_cursorIndexOfHapticIntensity);
            final int _tmpHapticFrequency;
            _tmpHapticFrequency = _cursor.getInt(_cursorIndexOfHapticFrequency);
            final int _tmpStrobeIntensity;
            _tmpStrobeIntensity = _cursor.getInt(_cursorIndexOfStrobeIntensity);
            final int _tmpStrobeFrequency;
            _tmpStrobeFrequency = _cursor.getInt(_cursorIndexOfStrobeFrequency);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final long _tmpAlertBytes;
            _tmpAlertBytes = _cursor.getLong(_cursorIndexOfAlertBytes);
            final long _tmpRepeatAlertBytes;
            _tmpRepeatAlertBytes = _cursor.getLong(_cursorIndexOfRepeatAlertBytes);
            _result = new CustomAlertEntity(_tmpId,_tmpOption,_tmpSoundIntensity,_tmpSoundFrequency,_tmpHapticIntensity,_tmpHapticFrequency,_tmpStrobeIntensity,_tmpStrobeFrequency,_tmpDuration,_tmpAlertBytes,_tmpRepeatAlertBytes);
          } else {
            // No matching row gives null, which the caller receives as the suspend result.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query run on every path, including exceptions;
          // after release the pooled query may be reused elsewhere, so it must not be touched
          // again.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Empty because this DAO needs no Room type converters: every column maps to a String, int or
   * long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
