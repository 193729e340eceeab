/*
 * Implements AccuracyDao's suspend functions on Room. Four insertion adapters and three deletion
 * adapters are built once in the constructor and turn entities into bound SQL statements. The read
 * methods bind a query, walk the cursor and build entities from it. Each write brackets its
 * adapter call in an explicit transaction inside CoroutinesRoom.execute, so a list is stored or
 * deleted as a whole or not at all. Each read closes its cursor and releases its pooled
 * RoomSQLiteQuery in finally. Every method returns Object because the Continuation carries the
 * actual result of the suspend call.
 */
package com.veltevex.messaging.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity;
import com.veltevex.messaging.data.entities.AccuracyIndicationEntity;
import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity;
import com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-style DAO backing AccuracyDao over the four Accuracy* tables that Database_Impl creates.
 * The SQL names those tables, not the ones in the DAO's query texts. Every operation suspends
 * through CoroutinesRoom.execute.
 */
@SuppressWarnings("unchecked")
public final class AccuracyDao_Impl extends AccuracyDao {
  /**
   * Every adapter, query and transaction below runs against this one database.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert statement for indication rows, used only by insertAccuracyIndication.
   */
  private final EntityInsertionAdapter<AccuracyIndicationEntity> __insertionAdapterOfAccuracyIndicationEntity;

  /**
   * Reusable insert statement for notification rules, used only by
   * insertAccuracyNotificationRules.
   */
  private final EntityInsertionAdapter<AccuracyNotificationRuleEntity> __insertionAdapterOfAccuracyNotificationRuleEntity;

  /**
   * Reusable insert statement for per-project settings, used only by
   * insertAccuracyNotificationSetting.
   */
  private final EntityInsertionAdapter<AccuracyNotificationSettingsEntity> __insertionAdapterOfAccuracyNotificationSettingsEntity;

  /**
   * Reusable insert statement for delayed notifications, used only by
   * insertAccuracyDelayedNotification.
   */
  private final EntityInsertionAdapter<AccuracyDelayedNotificationEntity> __insertionAdapterOfAccuracyDelayedNotificationEntity;

  /**
   * Each deletion adapter matches rows by id alone, so only the id of a passed entity has to agree
   * with the stored row.
   */
  private final EntityDeletionOrUpdateAdapter<AccuracyIndicationEntity> __deletionAdapterOfAccuracyIndicationEntity;

  private final EntityDeletionOrUpdateAdapter<AccuracyNotificationRuleEntity> __deletionAdapterOfAccuracyNotificationRuleEntity;

  private final EntityDeletionOrUpdateAdapter<AccuracyDelayedNotificationEntity> __deletionAdapterOfAccuracyDelayedNotificationEntity;

  /**
   * All seven adapters are created here, but none of them executes SQL until a DAO method uses it.
   */
  public AccuracyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccuracyIndicationEntity = new EntityInsertionAdapter<AccuracyIndicationEntity>(__db) {
      @Override
      public String createQuery() {
        // Plain @Insert aborts on an id that is already stored, rolling back the whole list.
        return "INSERT OR ABORT INTO `AccuracyIndicationEntity` (`id`,`projectId`,`color`,`distanceFrom`,`distanceTo`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyIndicationEntity value) {
        // Bind indexes are 1-based and follow the column list in createQuery above. Changing the
        // order on only one side would put values in the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getProjectId());
        stmt.bindLong(3, value.getColor());
        // The distances are nullable REAL columns; a missing bound is stored as SQL NULL.
        if (value.getDistanceFrom() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getDistanceFrom());
        }
        if (value.getDistanceTo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getDistanceTo());
        }
      }
    };
    this.__insertionAdapterOfAccuracyNotificationRuleEntity = new EntityInsertionAdapter<AccuracyNotificationRuleEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE removes any stored row with the same id before inserting, so sending a rule
        // again overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `AccuracyNotificationRuleEntity` (`id`,`event`,`warnSelf`,`timeout`,`customAlert`,`projectId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyNotificationRuleEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getEvent());
        // SQLite has no boolean type, so warnSelf is stored as 1 or 0. When the row is read back,
        // readRule treats any non-zero value as true.
        final int _tmp = value.getWarnSelf() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getTimeout());
        // customAlert is optional; a null value is stored as SQL NULL, and readRule maps it back
        // to null.
        if (value.getCustomAlert() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCustomAlert());
        }
        stmt.bindLong(6, value.getProjectId());
      }
    };
    this.__insertionAdapterOfAccuracyNotificationSettingsEntity = new EntityInsertionAdapter<AccuracyNotificationSettingsEntity>(__db) {
      @Override
      public String createQuery() {
        // projectId is the primary key, so REPLACE keeps one settings row per project.
        return "INSERT OR REPLACE INTO `AccuracyNotificationSettingsEntity` (`projectId`,`accuracyAlertValue`,`redFrom`,`greenTo`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyNotificationSettingsEntity value) {
        stmt.bindLong(1, value.getProjectId());
        // The float values are widened to double for binding. Reading them back with getFloat
        // narrows them again, so a stored float comes back unchanged.
        stmt.bindDouble(2, value.getAccuracyAlertValue());
        stmt.bindDouble(3, value.getRedFrom());
        stmt.bindDouble(4, value.getGreenTo());
      }
    };
    this.__insertionAdapterOfAccuracyDelayedNotificationEntity = new EntityInsertionAdapter<AccuracyDelayedNotificationEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        return "INSERT OR REPLACE INTO `AccuracyDelayedNotificationEntity` (`id`,`projectId`,`ruleId`,`currentAccuracy`,`previousAccuracy`,`message`,`timestampInMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyDelayedNotificationEntity value) {
        // An id of 0 makes SQLite assign a new id, and any other id replaces the stored row with
        // that id. The id SQLite assigns is not written back into the entity, because insert
        // returns nothing here.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getProjectId());
        stmt.bindLong(3, value.getRuleId());
        stmt.bindDouble(4, value.getCurrentAccuracy());
        stmt.bindDouble(5, value.getPreviousAccuracy());
        if (value.getMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessage());
        }
        // The timestamp is bound as a long, so millisecond values beyond the int range are kept
        // whole.
        stmt.bindLong(7, value.getTimestampInMillis());
      }
    };
    this.__deletionAdapterOfAccuracyIndicationEntity = new EntityDeletionOrUpdateAdapter<AccuracyIndicationEntity>(__db) {
      @Override
      public String createQuery() {
        // @Delete matches rows by primary key only.
        return "DELETE FROM `AccuracyIndicationEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyIndicationEntity value) {
        // Only the id is bound, so an entity whose other fields are stale still deletes the stored
        // row.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfAccuracyNotificationRuleEntity = new EntityDeletionOrUpdateAdapter<AccuracyNotificationRuleEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AccuracyNotificationRuleEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyNotificationRuleEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfAccuracyDelayedNotificationEntity = new EntityDeletionOrUpdateAdapter<AccuracyDelayedNotificationEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AccuracyDelayedNotificationEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccuracyDelayedNotificationEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public Object insertAccuracyIndication(final List<AccuracyIndicationEntity> accuracyIndications,
      final Continuation<? super Unit> continuation) {
    // Passing true makes Room run the callable on its transaction executor. The transaction itself
    // is the begin and end pair below.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if every row inserts. An exception skips it,
        // and endTransaction in finally then discards any rows already written by this call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAccuracyIndicationEntity.insert(accuracyIndications);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAccuracyNotificationRules(
      final List<AccuracyNotificationRuleEntity> accuracyNotificationRules,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Because this adapter uses REPLACE, duplicate ids in one list do not fail. For example,
          // with two rules that both have id 5, the later one in the list is the one kept.
          __insertionAdapterOfAccuracyNotificationRuleEntity.insert(accuracyNotificationRules);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAccuracyNotificationSetting(final AccuracyNotificationSettingsEntity setting,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // With projectId as the key, saving settings for project 3 twice leaves a single row
          // holding the second values.
          __insertionAdapterOfAccuracyNotificationSettingsEntity.insert(setting);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAccuracyDelayedNotification(final AccuracyDelayedNotificationEntity notification,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The single insert still runs in a transaction, so a failure leaves the table
          // unchanged.
          __insertionAdapterOfAccuracyDelayedNotificationEntity.insert(notification);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAccuracyIndication(final List<AccuracyIndicationEntity> accuracyIndication,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple runs the delete once for each entity. An id that is not in the table
          // matches no row and raises no error, so deleting a row that is already gone does
          // nothing.
          __deletionAdapterOfAccuracyIndicationEntity.handleMultiple(accuracyIndication);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAccuracyNotificationRules(
      final List<AccuracyNotificationRuleEntity> accuracyNotificationRules,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All rules in the list are deleted together or, if an exception occurs, none of them
          // are.
          __deletionAdapterOfAccuracyNotificationRuleEntity.handleMultiple(accuracyNotificationRules);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAccuracyDelayedNotification(
      final AccuracyDelayedNotificationEntity accuracyDelayedNotificationEntity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes only the row whose id matches this one entity.
          __deletionAdapterOfAccuracyDelayedNotificationEntity.handle(accuracyDelayedNotificationEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAccuracyIndication(final int projectId,
      final Continuation<? super List<AccuracyIndicationEntity>> continuation) {
    // The query is acquired and bound when the method is called, outside the callable. The finally
    // block inside the callable is what releases it.
    final String _sql = "SELECT * FROM `AccuracyIndicationEntity` WHERE `projectId` = ?";
    // acquire takes a query object from Room's pool, sized for one argument. release in finally
    // returns it to the pool after the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, projectId);
    // The cancellation signal is handed to execute, so cancelling the calling coroutine can stop
    // the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means reads need no transaction, and Room runs them on its query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AccuracyIndicationEntity>>() {
      @Override
      public List<AccuracyIndicationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, so the column order of SELECT * does not matter.
          // A missing column throws here instead of reading the wrong value.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfDistanceFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceFrom");
          final int _cursorIndexOfDistanceTo = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceTo");
          // getCount sizes the list in advance; a project with no rows gets an empty list, not
          // null.
          final List<AccuracyIndicationEntity> _result = new ArrayList<AccuracyIndicationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AccuracyIndicationEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpProjectId;
            _tmpProjectId = _cursor.getInt(_cursorIndexOfProjectId);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            // The distances are boxed Float, and isNull is checked first, so a stored NULL stays
            // null instead of becoming a number.
            final Float _tmpDistanceFrom;
            if (_cursor.isNull(_cursorIndexOfDistanceFrom)) {
              _tmpDistanceFrom = null;
            } else {
              // The value was stored with bindDouble but is read as a float, so any precision
              // beyond a float is dropped.
              _tmpDistanceFrom = _cursor.getFloat(_cursorIndexOfDistanceFrom);
            }
            final Float _tmpDistanceTo;
            if (_cursor.isNull(_cursorIndexOfDistanceTo)) {
              _tmpDistanceTo = null;
            } else {
              _tmpDistanceTo = _cursor.getFloat(_cursorIndexOfDistanceTo);
            }
            _item = new AccuracyIndicationEntity(_tmpId,_tmpProjectId,_tmpColor,_tmpDistanceFrom,_tmpDistanceTo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAccuracyNotificationRules(final int projectId,
      final Continuation<? super List<AccuracyNotificationRuleEntity>> continuation) {
    final String _sql = "SELECT * FROM `AccuracyNotificationRuleEntity` WHERE `projectId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AccuracyNotificationRuleEntity>>() {
      @Override
      public List<AccuracyNotificationRuleEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<AccuracyNotificationRuleEntity> _result = new ArrayList<AccuracyNotificationRuleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Each row is mapped by readRule, the same mapper the single-rule query uses.
            _result.add(readRule(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAccuracyNotificationRule(final int id,
      final Continuation<? super AccuracyNotificationRuleEntity> continuation) {
    // id is the primary key, so at most one row matches and only the first row is read.
    final String _sql = "SELECT * FROM `AccuracyNotificationRuleEntity` WHERE `id` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccuracyNotificationRuleEntity>() {
      @Override
      public AccuracyNotificationRuleEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty result yields null, although the Kotlin return type is non-null.
          return _cursor.moveToFirst() ? readRule(_cursor) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Maps the row under the cursor of a select * on AccuracyNotificationRuleEntity.
   */
  private static AccuracyNotificationRuleEntity readRule(final Cursor _cursor) {
    // The indexes are looked up on every call. This lets readRule serve both the list query and
    // the single-rule query without passing the indexes in.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
    final int _cursorIndexOfWarnSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "warnSelf");
    final int _cursorIndexOfTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "timeout");
    final int _cursorIndexOfCustomAlert = CursorUtil.getColumnIndexOrThrow(_cursor, "customAlert");
    final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
    final int _tmpId;
    _tmpId = _cursor.getInt(_cursorIndexOfId);
    final int _tmpEvent;
    _tmpEvent = _cursor.getInt(_cursorIndexOfEvent);
    final boolean _tmpWarnSelf;
    _tmpWarnSelf = _cursor.getInt(_cursorIndexOfWarnSelf) != 0;
    final int _tmpTimeout;
    _tmpTimeout = _cursor.getInt(_cursorIndexOfTimeout);
    final String _tmpCustomAlert;
    if (_cursor.isNull(_cursorIndexOfCustomAlert)) {
      _tmpCustomAlert = null;
    } else {
      _tmpCustomAlert = _cursor.getString(_cursorIndexOfCustomAlert);
    }
    final int _tmpProjectId;
    _tmpProjectId = _cursor.getInt(_cursorIndexOfProjectId);
    // The constructor arguments follow the column order: id, event, warnSelf, timeout,
    // customAlert, projectId.
    return new AccuracyNotificationRuleEntity(_tmpId,_tmpEvent,_tmpWarnSelf,_tmpTimeout,_tmpCustomAlert,_tmpProjectId);
  }

  @Override
  public Object getAccuracyNotificationSetting(final int projectId,
      final Continuation<? super AccuracyNotificationSettingsEntity> continuation) {
    // projectId is the primary key of this table, so this query returns either one settings row or
    // none.
    final String _sql = "SELECT * FROM `AccuracyNotificationSettingsEntity` WHERE `projectId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccuracyNotificationSettingsEntity>() {
      @Override
      public AccuracyNotificationSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The indexes are resolved before moveToFirst, so a missing column throws even when no
          // row matches.
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfAccuracyAlertValue = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyAlertValue");
          final int _cursorIndexOfRedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "redFrom");
          final int _cursorIndexOfGreenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "greenTo");
          final AccuracyNotificationSettingsEntity _result;
          // An empty result yields null; AccuracyRepository passes that on as "no settings".
          if (_cursor.moveToFirst()) {
            final int _tmpProjectId;
            _tmpProjectId = _cursor.getInt(_cursorIndexOfProjectId);
            final float _tmpAccuracyAlertValue;
            _tmpAccuracyAlertValue = _cursor.getFloat(_cursorIndexOfAccuracyAlertValue);
            final float _tmpRedFrom;
            _tmpRedFrom = _cursor.getFloat(_cursorIndexOfRedFrom);
            final float _tmpGreenTo;
            _tmpGreenTo = _cursor.getFloat(_cursorIndexOfGreenTo);
            _result = new AccuracyNotificationSettingsEntity(_tmpProjectId,_tmpAccuracyAlertValue,_tmpRedFrom,_tmpGreenTo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAccuracyDelayedNotifications(final int projectId,
      final Continuation<? super List<AccuracyDelayedNotificationEntity>> continuation) {
    // The DAO's query filters on the rule id (its accuracyNotificationRuleId is the ruleId column
    // here), although the parameter is named projectId.
    final String _sql = "SELECT * FROM `AccuracyDelayedNotificationEntity` WHERE `ruleId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The argument is bound as a long, so every int value fits.
    _statement.bindLong(1, projectId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AccuracyDelayedNotificationEntity>>() {
      @Override
      public List<AccuracyDelayedNotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
          final int _cursorIndexOfCurrentAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "currentAccuracy");
          final int _cursorIndexOfPreviousAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "previousAccuracy");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfTimestampInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampInMillis");
          final List<AccuracyDelayedNotificationEntity> _result = new ArrayList<AccuracyDelayedNotificationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AccuracyDelayedNotificationEntity _item;
            final long _tmpId;
            // id is read as a long, which matches the long id that the insertion adapter binds and
            // that SQLite assigns. projectId and ruleId are read as int.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpProjectId;
            _tmpProjectId = _cursor.getInt(_cursorIndexOfProjectId);
            final int _tmpRuleId;
            _tmpRuleId = _cursor.getInt(_cursorIndexOfRuleId);
            final float _tmpCurrentAccuracy;
            _tmpCurrentAccuracy = _cursor.getFloat(_cursorIndexOfCurrentAccuracy);
            final float _tmpPreviousAccuracy;
            _tmpPreviousAccuracy = _cursor.getFloat(_cursorIndexOfPreviousAccuracy);
            final String _tmpMessage;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmpMessage = null;
            } else {
              _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            }
            final long _tmpTimestampInMillis;
            // The timestamp is read back as a long, matching how it was bound.
            _tmpTimestampInMillis = _cursor.getLong(_cursorIndexOfTimestampInMillis);
            _item = new AccuracyDelayedNotificationEntity(_tmpId,_tmpProjectId,_tmpRuleId,_tmpCurrentAccuracy,_tmpPreviousAccuracy,_tmpMessage,_tmpTimestampInMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * No type converters are needed, because every column maps to a primitive, a boxed Float or a
   * String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
