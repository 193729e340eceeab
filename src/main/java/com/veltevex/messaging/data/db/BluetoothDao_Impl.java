/*
 * Stores decoded trackers and per-user device settings in two SQLite tables through Room. The
 * constructor builds two insertion adapters and three shared update statements once per database.
 * Each write binds its arguments, runs inside a transaction and ends that transaction in a finally
 * block, so a write that throws is rolled back. Each read binds a RoomSQLiteQuery, opens a cursor
 * through DBUtil and maps rows by column name, then closes the cursor and releases the query even
 * when mapping throws. Two private helpers hold the mapping: queryDecodedDevice serves both
 * tracker lookups, and readUserDevices serves both user-device reads.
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

import com.veltevex.messaging.data.entities.DecodedDeviceEntity;
import com.veltevex.messaging.data.entities.UserDeviceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-style DAO backing BluetoothDao over the DecodedDeviceEntity and UserDeviceEntity tables.
 * The SQL names the columns Database_Impl creates (serial, idEncoded, user), not the ones in the
 * DAO's query texts. Every operation but getUserDevice suspends through CoroutinesRoom.execute.
 */
@SuppressWarnings("unchecked")
public final class BluetoothDao_Impl extends BluetoothDao {
  /**
   * The one database that every adapter, shared statement and query here is bound to; it also
   * provides the beginTransaction and endTransaction calls that each write wraps around its work.
   */
  private final RoomDatabase __db;

  /**
   * Builds its INSERT once and binds each entity through bind, so a list of trackers reuses one
   * compiled statement.
   */
  private final EntityInsertionAdapter<DecodedDeviceEntity> __insertionAdapterOfDecodedDeviceEntity;

  private final EntityInsertionAdapter<UserDeviceEntity> __insertionAdapterOfUserDeviceEntity;

  /**
   * A shared statement compiles its SQL once and is reused across calls; acquire hands out the
   * compiled statement and release returns it, so each method below releases it in a finally
   * block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDecodedDeviceAddress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserRememberLastDevice;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserLastPairedDevice;

  public BluetoothDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDecodedDeviceEntity = new EntityInsertionAdapter<DecodedDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // A tracker decoded again replaces its cached row
        return "INSERT OR REPLACE INTO `DecodedDeviceEntity` (`serial`,`name`,`pin`,`idEncoded`,`isAvailable`,`address`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DecodedDeviceEntity value) {
        // Each nullable string goes through bindNull when the getter returns null; parameter
        // indexes follow the column list of the INSERT, with 1 for serial and 6 for address.
        if (value.getSerial() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerial());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPin() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPin());
        }
        if (value.getIdEncoded() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIdEncoded());
        }
        // Booleans are stored as 0 or 1.
        final int _tmp = value.isAvailable() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
      }
    };
    this.__insertionAdapterOfUserDeviceEntity = new EntityInsertionAdapter<UserDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        return "INSERT OR ABORT INTO `UserDeviceEntity` (`id`,`user`,`lastPairedDevice`,`rememberLastDevice`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDeviceEntity value) {
        // An id of 0 reaches the nullif in the query, so an entity built with id 0 gets a new id.
        // Any other id is inserted as given, and under OR ABORT an id already in the table makes
        // the insert throw.
        stmt.bindLong(1, value.getId());
        if (value.getUser() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUser());
        }
        if (value.getLastPairedDevice() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastPairedDevice());
        }
        // Written as 1 for true and 0 for false; readUserDevices reads any non-zero value back as
        // true.
        final int _tmp = value.getRememberLastDevice() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__preparedStmtOfUpdateDecodedDeviceAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // If no row has the serial, the update changes nothing and raises no error.
        final String _query = "UPDATE `DecodedDeviceEntity` SET `address` = ? WHERE `serial` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserRememberLastDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates every row whose user matches; the insert adapter does not replace an existing
        // row for the same user, so several rows can share one user.
        final String _query = "UPDATE `UserDeviceEntity` SET `rememberLastDevice` = ? WHERE `user` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserLastPairedDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE `UserDeviceEntity` SET `lastPairedDevice` = ? WHERE `user` = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertDecodedDevices(final List<DecodedDeviceEntity> decodedDeviceEntity,
      final Continuation<? super Unit> continuation) {
    // The second argument, true, asks CoroutinesRoom to run the callable as a transactional write
    // off the caller's thread and to resume the continuation with Unit when it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is inserted in one transaction, so if any row throws, endTransaction
          // without setTransactionSuccessful rolls back the rows already written.
          __insertionAdapterOfDecodedDeviceEntity.insert(decodedDeviceEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertUserDevices(final UserDeviceEntity userDeviceEntity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A single row; an id that already exists throws out of insert and skips
          // setTransactionSuccessful, and the exception reaches the calling coroutine.
          __insertionAdapterOfUserDeviceEntity.insert(userDeviceEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateDecodedDeviceAddress(final String serialNumber, final String address,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Bound in the order the ? appear: the new address first, then the serial to match.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDecodedDeviceAddress.acquire();
        int _argIndex = 1;
        if (address == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, address);
        }
        _argIndex = 2;
        if (serialNumber == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serialNumber);
        }
        // Arguments are bound before the transaction starts; the finally block ends the
        // transaction first and then returns the statement to its pool, even when
        // executeUpdateDelete throws.
        __db.beginTransaction();
        try {
          // The count of changed rows is dropped, so the caller gets no sign that a serial matched
          // no row.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateDecodedDeviceAddress.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUserRememberLastDevice(final String user, final boolean rememberLastDevice,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserRememberLastDevice.acquire();
        int _argIndex = 1;
        // For example, rememberLastDevice set to true binds 1 at index 1, and user then binds at
        // index 2, matching the order of the placeholders in the UPDATE.
        final int _tmp = rememberLastDevice ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (user == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, user);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUserRememberLastDevice.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUserLastPairedDevice(final String user, final String lastPairedDevice,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserLastPairedDevice.acquire();
        int _argIndex = 1;
        // The new value takes the first placeholder and the user the second, the same order as in
        // the other updates.
        if (lastPairedDevice == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastPairedDevice);
        }
        _argIndex = 2;
        if (user == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, user);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUserLastPairedDevice.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getDecodedDevice(final String encodedId,
      final Continuation<? super DecodedDeviceEntity> continuation) {
    // Both tracker lookups share queryDecodedDevice and differ only in the column named in the
    // WHERE clause.
    final String _sql = "SELECT * FROM `DecodedDeviceEntity` WHERE `idEncoded` = ?";
    return queryDecodedDevice(_sql, encodedId, continuation);
  }

  @Override
  public Object getDecodedDeviceBySerial(final String serial,
      final Continuation<? super DecodedDeviceEntity> continuation) {
    final String _sql = "SELECT * FROM `DecodedDeviceEntity` WHERE `serial` = ?";
    return queryDecodedDevice(_sql, serial, continuation);
  }

  /**
   * Runs a one-argument select on DecodedDeviceEntity and maps the first row; no row gives null.
   */
  private Object queryDecodedDevice(final String _sql, final String argument,
      final Continuation<? super DecodedDeviceEntity> continuation) {
    // Acquired with one argument slot; the query stays bound until the callable runs it, and the
    // callable's finally block releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (argument == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, argument);
    }
    // The cancellation signal lets CoroutinesRoom stop the running SQLite query when the calling
    // coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The second argument, false, makes this a plain read, run without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DecodedDeviceEntity>() {
      @Override
      public DecodedDeviceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up once by name, so the mapping does not depend on the
          // column order of SELECT *, and a missing column throws here before any row is read.
          final int _cursorIndexOfSerial = CursorUtil.getColumnIndexOrThrow(_cursor, "serial");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPin = CursorUtil.getColumnIndexOrThrow(_cursor, "pin");
          final int _cursorIndexOfIdEncoded = CursorUtil.getColumnIndexOrThrow(_cursor, "idEncoded");
          final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final DecodedDeviceEntity _result;
          // An empty result yields null, although the Kotlin return type is non-null; callers
          // treat the result as nullable.
          if (_cursor.moveToFirst()) {
            final String _tmpSerial;
            if (_cursor.isNull(_cursorIndexOfSerial)) {
              _tmpSerial = null;
            } else {
              _tmpSerial = _cursor.getString(_cursorIndexOfSerial);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPin;
            if (_cursor.isNull(_cursorIndexOfPin)) {
              _tmpPin = null;
            } else {
              _tmpPin = _cursor.getString(_cursorIndexOfPin);
            }
            final String _tmpIdEncoded;
            if (_cursor.isNull(_cursorIndexOfIdEncoded)) {
              _tmpIdEncoded = null;
            } else {
              _tmpIdEncoded = _cursor.getString(_cursorIndexOfIdEncoded);
            }
            final boolean _tmpIsAvailable;
            // Any non-zero value maps to true, which matches the 1 or 0 that the insert adapter
            // writes.
            _tmpIsAvailable = _cursor.getInt(_cursorIndexOfIsAvailable) != 0;
            final String _tmpAddress;
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            }
            // Only the first matching row becomes the result; if several rows share the serial or
            // the encoded id, the rest are ignored.
            _result = new DecodedDeviceEntity(_tmpSerial,_tmpName,_tmpPin,_tmpIdEncoded,_tmpIsAvailable,_tmpAddress);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes and the query goes back to its pool even when a column lookup or a
          // read throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public UserDeviceEntity getUserDevice(final String user) {
    final String _sql = "SELECT * FROM `UserDeviceEntity` WHERE `user` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    // Not suspend: the query runs on the caller's thread, which Room rejects on the main thread
    // unless main-thread queries are allowed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Reuses the list mapper and keeps the first row. No row gives null, and if several rows
      // share the user, the row SQLite returns first wins.
      final List<UserDeviceEntity> _rows = readUserDevices(_cursor);
      return _rows.isEmpty() ? null : _rows.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object getUsersDevices(final Continuation<? super List<UserDeviceEntity>> continuation) {
    final String _sql = "SELECT * FROM `UserDeviceEntity`";
    // Zero argument slots, because this SELECT has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<UserDeviceEntity>>() {
      @Override
      public List<UserDeviceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table gives an empty list, never null.
          return readUserDevices(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Maps every remaining row of a select * on UserDeviceEntity.
   */
  private static List<UserDeviceEntity> readUserDevices(final Cursor _cursor) {
    // Expects a fresh cursor positioned before its first row, so that moveToNext visits each row
    // exactly once.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
    final int _cursorIndexOfLastPairedDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPairedDevice");
    final int _cursorIndexOfRememberLastDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "rememberLastDevice");
    // Sized from getCount, so the list does not grow while rows are added.
    final List<UserDeviceEntity> _result = new ArrayList<UserDeviceEntity>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final UserDeviceEntity _item;
      final int _tmpId;
      _tmpId = _cursor.getInt(_cursorIndexOfId);
      final String _tmpUser;
      if (_cursor.isNull(_cursorIndexOfUser)) {
        _tmpUser = null;
      } else {
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
      }
      final String _tmpLastPairedDevice;
      if (_cursor.isNull(_cursorIndexOfLastPairedDevice)) {
        _tmpLastPairedDevice = null;
      } else {
        _tmpLastPairedDevice = _cursor.getString(_cursorIndexOfLastPairedDevice);
      }
      final boolean _tmpRememberLastDevice;
      // As with the insert adapter, any non-zero value becomes true and 0 becomes false.
      _tmpRememberLastDevice = _cursor.getInt(_cursorIndexOfRememberLastDevice) != 0;
      _item = new UserDeviceEntity(_tmpId,_tmpUser,_tmpLastPairedDevice,_tmpRememberLastDevice);
      _result.add(_item);
    }
    return _result;
  }

  /**
   * Returns an empty list because every column here maps straight to a String, int or boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
