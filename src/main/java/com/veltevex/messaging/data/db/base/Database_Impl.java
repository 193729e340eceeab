/*
 * Implements the Room database that defines eight SQLite tables, checks an opened file against
 * that schema and hands out one data-access object per DAO interface. createOpenHelper wires a
 * RoomOpenHelper delegate whose createAllTables, dropAllTables, onValidateSchema and lifecycle
 * hooks run when the file is opened, created or upgraded. getAutoMigrations supplies the
 * step-by-step upgrades up to schema 9. The table list is repeated in five places (creation,
 * dropping, validation, invalidation tracking and clearing), so all of them must change together
 * when a table changes. The four DAO getters share the instance as their lock and cache their
 * objects in volatile fields.
 */
package com.veltevex.messaging.data.db.base;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.veltevex.messaging.data.db.AccuracyDao;
import com.veltevex.messaging.data.db.AccuracyDao_Impl;
import com.veltevex.messaging.data.db.BluetoothDao;
import com.veltevex.messaging.data.db.BluetoothDao_Impl;
import com.veltevex.messaging.data.db.CustomAlertDao;
import com.veltevex.messaging.data.db.CustomAlertDao_Impl;
import com.veltevex.messaging.data.db.SettingsDao;
import com.veltevex.messaging.data.db.SettingsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Warnings for unchecked generic casts and deprecated Room APIs are suppressed for the whole
 * class, so any code added here gets no such warnings either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Database_Impl extends Database {
  // Cached DAO instances, each built on first request by its getter. They are volatile so that a
  // thread reading a non-null value outside the lock also sees a fully constructed object.
  private volatile BluetoothDao _bluetoothDao;

  private volatile CustomAlertDao _customAlertDao;

  private volatile AccuracyDao _accuracyDao;

  private volatile SettingsDao _settingsDao;

  // Called by the Room base class while the database is being set up. It returns the helper
  // through which every connection is opened, and the callback built here decides on each open
  // whether to create, migrate or validate the file.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(9) fixes the schema version the file is expected to reach. The two trailing hash
    // strings are what RoomOpenHelper compares with the value stored in room_master_table, to
    // detect a schema that changed without a version change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      // Runs when the file is new, or after dropAllTables, and issues one CREATE TABLE per entity.
      // IF NOT EXISTS keeps a repeated call from failing on tables that are already present.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // DecodedDeviceEntity is keyed by its text serial. isAvailable and address carry column
        // defaults, which onValidateSchema expects as the exact strings false and ''.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DecodedDeviceEntity` (`serial` TEXT NOT NULL, `name` TEXT NOT NULL, `pin` TEXT NOT NULL, `idEncoded` TEXT, `isAvailable` INTEGER NOT NULL DEFAULT false, `address` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`serial`))");
        // UserDeviceEntity and AccuracyDelayedNotificationEntity are the only tables declared
        // AUTOINCREMENT, so SQLite never reuses the id of a deleted row in those two.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserDeviceEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user` TEXT NOT NULL, `lastPairedDevice` TEXT NOT NULL, `rememberLastDevice` INTEGER NOT NULL)");
        // CustomAlertEntity has eleven columns. Only repeatAlertBytes declares a default, so an
        // insert that omits it stores 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomAlertEntity` (`id` INTEGER NOT NULL, `option` TEXT NOT NULL, `soundIntensity` INTEGER NOT NULL, `soundFrequency` INTEGER NOT NULL, `hapticIntensity` INTEGER NOT NULL, `hapticFrequency` INTEGER NOT NULL, `strobeIntensity` INTEGER NOT NULL, `strobeFrequency` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `alertBytes` INTEGER NOT NULL, `repeatAlertBytes` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // distanceFrom and distanceTo are the only nullable columns here. projectId is a plain
        // column with no foreign key to any other table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyIndicationEntity` (`id` INTEGER NOT NULL, `projectId` INTEGER NOT NULL, `color` INTEGER NOT NULL, `distanceFrom` REAL, `distanceTo` REAL, PRIMARY KEY(`id`))");
        // customAlert is nullable TEXT. The schema declares no link from it or from projectId to
        // any other table, so the database itself enforces no consistency between them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyNotificationRuleEntity` (`id` INTEGER NOT NULL, `event` INTEGER NOT NULL, `warnSelf` INTEGER NOT NULL, `timeout` INTEGER NOT NULL, `customAlert` TEXT, `projectId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyDelayedNotificationEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `ruleId` INTEGER NOT NULL, `currentAccuracy` REAL NOT NULL, `previousAccuracy` REAL NOT NULL, `message` TEXT NOT NULL, `timestampInMillis` INTEGER NOT NULL)");
        // projectId is the primary key here, so there is at most one settings row per project.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyNotificationSettingsEntity` (`projectId` INTEGER NOT NULL, `accuracyAlertValue` REAL NOT NULL, `redFrom` REAL NOT NULL, `greenTo` REAL NOT NULL, PRIMARY KEY(`projectId`))");
        // The column name keeps its leading underscore, _zoneState. Renaming it requires the same
        // change in onValidateSchema and a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ZoneStateNotification` (`id` INTEGER NOT NULL, `_zoneState` INTEGER NOT NULL, `customAlertLevel` TEXT, PRIMARY KEY(`id`))");
        // room_master_table holds a single row with id 42 that carries the identity hash. INSERT
        // OR REPLACE overwrites any earlier hash, so later opens compare against this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4fdd38cefcffed4e543ff68f196f08a3')");
      }

      // Invoked when the open helper discards the schema instead of migrating it. After the eight
      // tables are dropped, every registered callback is told through onDestructiveMigration, and
      // createAllTables then rebuilds the tables empty.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table declares a foreign key, so the drop order carries no constraint.
        _db.execSQL("DROP TABLE IF EXISTS `DecodedDeviceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `UserDeviceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `CustomAlertEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AccuracyIndicationEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AccuracyNotificationRuleEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AccuracyDelayedNotificationEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AccuracyNotificationSettingsEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ZoneStateNotification`");
        // mCallbacks may be null, so every hook checks it before looping.
        if (mCallbacks != null) {
          // The size is read once, and the callbacks run in list order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file so that callbacks can seed data. No table
      // work happens here.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first, so that the tracker setup and the callbacks below can
        // reach the open database through this object.
        mDatabase = _db;
        // Installs the tracker's bookkeeping on this connection. Without it, observers of the
        // tables listed in createInvalidationTracker would receive no change notifications.
        internalInitInvalidationTracker(_db);
        // User callbacks run last, after the connection and the tracker are ready.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text-search sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Called for an existing file and after migrations, to confirm that the schema on disk
      // matches the entities. For each table in turn it builds the expected TableInfo, reads the
      // actual one and compares the two. The first mismatch returns a failed result that names the
      // table and prints both descriptions, which the open helper turns into an exception. Tables
      // after that one are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (0
        // when outside it, 1 for the sole key column) and default value as SQL text. The map
        // capacity equals the column count, here 6.
        final HashMap<String, TableInfo.Column> _columnsDecodedDeviceEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsDecodedDeviceEntity.put("serial", new TableInfo.Column("serial", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedDeviceEntity.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedDeviceEntity.put("pin", new TableInfo.Column("pin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedDeviceEntity.put("idEncoded", new TableInfo.Column("idEncoded", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults are compared as strings, so the literal false in the CREATE statement must keep
        // exactly this spelling for the check to pass.
        _columnsDecodedDeviceEntity.put("isAvailable", new TableInfo.Column("isAvailable", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedDeviceEntity.put("address", new TableInfo.Column("address", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean the table is expected to have neither.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDecodedDeviceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDecodedDeviceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDecodedDeviceEntity = new TableInfo("DecodedDeviceEntity", _columnsDecodedDeviceEntity, _foreignKeysDecodedDeviceEntity, _indicesDecodedDeviceEntity);
        // read queries the live file, so the result reflects the schema as it stands now, after
        // any migrations.
        final TableInfo _existingDecodedDeviceEntity = TableInfo.read(_db, "DecodedDeviceEntity");
        // TableInfo equality covers columns, foreign keys and indices. A difference in any of them
        // stops validation at this table.
        if (!_infoDecodedDeviceEntity.equals(_existingDecodedDeviceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "DecodedDeviceEntity(com.veltevex.messaging.data.entities.DecodedDeviceEntity).\n"
                  + " Expected:\n" + _infoDecodedDeviceEntity + "\n"
                  + " Found:\n" + _existingDecodedDeviceEntity);
        }
        // For UserDeviceEntity, id is the sole primary-key column and rememberLastDevice is
        // checked as a required INTEGER.
        final HashMap<String, TableInfo.Column> _columnsUserDeviceEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsUserDeviceEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserDeviceEntity.put("user", new TableInfo.Column("user", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserDeviceEntity.put("lastPairedDevice", new TableInfo.Column("lastPairedDevice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserDeviceEntity.put("rememberLastDevice", new TableInfo.Column("rememberLastDevice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserDeviceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserDeviceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserDeviceEntity = new TableInfo("UserDeviceEntity", _columnsUserDeviceEntity, _foreignKeysUserDeviceEntity, _indicesUserDeviceEntity);
        final TableInfo _existingUserDeviceEntity = TableInfo.read(_db, "UserDeviceEntity");
        if (!_infoUserDeviceEntity.equals(_existingUserDeviceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "UserDeviceEntity(com.veltevex.messaging.data.entities.UserDeviceEntity).\n"
                  + " Expected:\n" + _infoUserDeviceEntity + "\n"
                  + " Found:\n" + _existingUserDeviceEntity);
        }
        // All eleven CustomAlertEntity columns are required. Only repeatAlertBytes declares a
        // default, "0", which matches the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsCustomAlertEntity = new HashMap<String, TableInfo.Column>(11);
        _columnsCustomAlertEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("option", new TableInfo.Column("option", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("soundIntensity", new TableInfo.Column("soundIntensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("soundFrequency", new TableInfo.Column("soundFrequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("hapticIntensity", new TableInfo.Column("hapticIntensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("hapticFrequency", new TableInfo.Column("hapticFrequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("strobeIntensity", new TableInfo.Column("strobeIntensity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("strobeFrequency", new TableInfo.Column("strobeFrequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("alertBytes", new TableInfo.Column("alertBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomAlertEntity.put("repeatAlertBytes", new TableInfo.Column("repeatAlertBytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomAlertEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomAlertEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomAlertEntity = new TableInfo("CustomAlertEntity", _columnsCustomAlertEntity, _foreignKeysCustomAlertEntity, _indicesCustomAlertEntity);
        final TableInfo _existingCustomAlertEntity = TableInfo.read(_db, "CustomAlertEntity");
        if (!_infoCustomAlertEntity.equals(_existingCustomAlertEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "CustomAlertEntity(com.veltevex.messaging.data.entities.CustomAlertEntity).\n"
                  + " Expected:\n" + _infoCustomAlertEntity + "\n"
                  + " Found:\n" + _existingCustomAlertEntity);
        }
        // The two distance columns are checked as nullable (not-null false), matching their
        // missing NOT NULL above.
        final HashMap<String, TableInfo.Column> _columnsAccuracyIndicationEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsAccuracyIndicationEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyIndicationEntity.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyIndicationEntity.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyIndicationEntity.put("distanceFrom", new TableInfo.Column("distanceFrom", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyIndicationEntity.put("distanceTo", new TableInfo.Column("distanceTo", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccuracyIndicationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccuracyIndicationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccuracyIndicationEntity = new TableInfo("AccuracyIndicationEntity", _columnsAccuracyIndicationEntity, _foreignKeysAccuracyIndicationEntity, _indicesAccuracyIndicationEntity);
        final TableInfo _existingAccuracyIndicationEntity = TableInfo.read(_db, "AccuracyIndicationEntity");
        if (!_infoAccuracyIndicationEntity.equals(_existingAccuracyIndicationEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AccuracyIndicationEntity(com.veltevex.messaging.data.entities.AccuracyIndicationEntity).\n"
                  + " Expected:\n" + _infoAccuracyIndicationEntity + "\n"
                  + " Found:\n" + _existingAccuracyIndicationEntity);
        }
        // customAlert is the only nullable column in this table, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAccuracyNotificationRuleEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsAccuracyNotificationRuleEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationRuleEntity.put("event", new TableInfo.Column("event", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationRuleEntity.put("warnSelf", new TableInfo.Column("warnSelf", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationRuleEntity.put("timeout", new TableInfo.Column("timeout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationRuleEntity.put("customAlert", new TableInfo.Column("customAlert", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationRuleEntity.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccuracyNotificationRuleEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccuracyNotificationRuleEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccuracyNotificationRuleEntity = new TableInfo("AccuracyNotificationRuleEntity", _columnsAccuracyNotificationRuleEntity, _foreignKeysAccuracyNotificationRuleEntity, _indicesAccuracyNotificationRuleEntity);
        final TableInfo _existingAccuracyNotificationRuleEntity = TableInfo.read(_db, "AccuracyNotificationRuleEntity");
        if (!_infoAccuracyNotificationRuleEntity.equals(_existingAccuracyNotificationRuleEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AccuracyNotificationRuleEntity(com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity).\n"
                  + " Expected:\n" + _infoAccuracyNotificationRuleEntity + "\n"
                  + " Found:\n" + _existingAccuracyNotificationRuleEntity);
        }
        // id is AUTOINCREMENT on disk, but TableInfo.Column records only type, nullability, key
        // position and default, so that keyword is not part of the comparison.
        final HashMap<String, TableInfo.Column> _columnsAccuracyDelayedNotificationEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsAccuracyDelayedNotificationEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("ruleId", new TableInfo.Column("ruleId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("currentAccuracy", new TableInfo.Column("currentAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("previousAccuracy", new TableInfo.Column("previousAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyDelayedNotificationEntity.put("timestampInMillis", new TableInfo.Column("timestampInMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccuracyDelayedNotificationEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccuracyDelayedNotificationEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccuracyDelayedNotificationEntity = new TableInfo("AccuracyDelayedNotificationEntity", _columnsAccuracyDelayedNotificationEntity, _foreignKeysAccuracyDelayedNotificationEntity, _indicesAccuracyDelayedNotificationEntity);
        final TableInfo _existingAccuracyDelayedNotificationEntity = TableInfo.read(_db, "AccuracyDelayedNotificationEntity");
        if (!_infoAccuracyDelayedNotificationEntity.equals(_existingAccuracyDelayedNotificationEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AccuracyDelayedNotificationEntity(com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity).\n"
                  + " Expected:\n" + _infoAccuracyDelayedNotificationEntity + "\n"
                  + " Found:\n" + _existingAccuracyDelayedNotificationEntity);
        }
        // projectId is this table's key at position 1, unlike the tables keyed by id.
        final HashMap<String, TableInfo.Column> _columnsAccuracyNotificationSettingsEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsAccuracyNotificationSettingsEntity.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationSettingsEntity.put("accuracyAlertValue", new TableInfo.Column("accuracyAlertValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationSettingsEntity.put("redFrom", new TableInfo.Column("redFrom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccuracyNotificationSettingsEntity.put("greenTo", new TableInfo.Column("greenTo", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccuracyNotificationSettingsEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccuracyNotificationSettingsEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccuracyNotificationSettingsEntity = new TableInfo("AccuracyNotificationSettingsEntity", _columnsAccuracyNotificationSettingsEntity, _foreignKeysAccuracyNotificationSettingsEntity, _indicesAccuracyNotificationSettingsEntity);
        final TableInfo _existingAccuracyNotificationSettingsEntity = TableInfo.read(_db, "AccuracyNotificationSettingsEntity");
        if (!_infoAccuracyNotificationSettingsEntity.equals(_existingAccuracyNotificationSettingsEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AccuracyNotificationSettingsEntity(com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity).\n"
                  + " Expected:\n" + _infoAccuracyNotificationSettingsEntity + "\n"
                  + " Found:\n" + _existingAccuracyNotificationSettingsEntity);
        }
        // ZoneStateNotification is checked last, and customAlertLevel is its only nullable column.
        final HashMap<String, TableInfo.Column> _columnsZoneStateNotification = new HashMap<String, TableInfo.Column>(3);
        _columnsZoneStateNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneStateNotification.put("_zoneState", new TableInfo.Column("_zoneState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneStateNotification.put("customAlertLevel", new TableInfo.Column("customAlertLevel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZoneStateNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZoneStateNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZoneStateNotification = new TableInfo("ZoneStateNotification", _columnsZoneStateNotification, _foreignKeysZoneStateNotification, _indicesZoneStateNotification);
        final TableInfo _existingZoneStateNotification = TableInfo.read(_db, "ZoneStateNotification");
        if (!_infoZoneStateNotification.equals(_existingZoneStateNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "ZoneStateNotification(com.veltevex.messaging.data.entities.ZoneStateNotification).\n"
                  + " Expected:\n" + _infoZoneStateNotification + "\n"
                  + " Found:\n" + _existingZoneStateNotification);
        }
        // Reached only when all eight tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4fdd38cefcffed4e543ff68f196f08a3", "024d6ef13fc4a78fc18bfdbe49f257ce");
    // The platform helper gets the database name from the Room configuration and the callback
    // above, so every open goes through RoomOpenHelper's create, upgrade and validate logic.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so a factory set on the builder replaces the
    // default SQLite helper without any change here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose changes observers can watch. A table left out here would change without
  // notifying its observers.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DecodedDeviceEntity","UserDeviceEntity","CustomAlertEntity","AccuracyIndicationEntity","AccuracyNotificationRuleEntity","AccuracyDelayedNotificationEntity","AccuracyNotificationSettingsEntity","ZoneStateNotification");
  }

  // Deletes every row from all eight tables in one transaction, keeps the schema, then tries to
  // shrink the file.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and VACUUM block.
    super.assertNotMainThread();
    // Getting the writable database opens the file, running create, migrate and validate first if
    // this is the first access.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the Room database rather than the raw connection, so the
      // invalidation tracker sees these writes.
      super.beginTransaction();
      // Eight DELETE statements, one per table. Their order does not matter because no foreign
      // keys link the tables.
      _db.execSQL("DELETE FROM `DecodedDeviceEntity`");
      _db.execSQL("DELETE FROM `UserDeviceEntity`");
      _db.execSQL("DELETE FROM `CustomAlertEntity`");
      _db.execSQL("DELETE FROM `AccuracyIndicationEntity`");
      _db.execSQL("DELETE FROM `AccuracyNotificationRuleEntity`");
      _db.execSQL("DELETE FROM `AccuracyDelayedNotificationEntity`");
      _db.execSQL("DELETE FROM `AccuracyNotificationSettingsEntity`");
      _db.execSQL("DELETE FROM `ZoneStateNotification`");
      // Reached only if every delete succeeded. If one throws, this call is skipped and ending the
      // transaction rolls all the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Ending through the Room database lets the invalidation tracker refresh once the outermost
      // transaction closes, which notifies observers of the cleared tables.
      super.endTransaction();
      // Because it sits in finally, the checkpoint runs even after a failed delete. A FULL
      // checkpoint copies write-ahead-log content into the main file before VACUUM, and the cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped while an enclosing
      // transaction is still open, for example when clearAllTables runs inside another
      // transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares, so that Room can
  // check that every required converter was supplied on the builder.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BluetoothDao.class, BluetoothDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CustomAlertDao.class, CustomAlertDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AccuracyDao.class, AccuracyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Ignores the spec map, since none of these migration constructors takes a spec. It returns
  // eight steps, 1 to 2 through 8 to 9, which Room chains to bring a file from version 1, or any
  // later one, up to 9.
  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new AutoMigration_1_2_Impl(), new AutoMigration_2_3_Impl(), new AutoMigration_3_4_Impl(), new AutoMigration_4_5_Impl(), new AutoMigration_5_6_Impl(), new AutoMigration_6_7_Impl(), new AutoMigration_7_8_Impl(), new AutoMigration_8_9_Impl());
  }

  // Double-checked locking: the unlocked read serves the common case, and the second null check
  // inside the lock keeps two racing threads from each building a BluetoothDao_Impl. All four
  // getters lock on this instance, so first calls to different DAOs briefly run one after another.
  @Override
  public BluetoothDao bluetoothDao() {
    if (_bluetoothDao != null) {
      return _bluetoothDao;
    } else {
      synchronized(this) {
        if(_bluetoothDao == null) {
          _bluetoothDao = new BluetoothDao_Impl(this);
        }
        return _bluetoothDao;
      }
    }
  }

  // Uses the same once-per-database lazy construction as bluetoothDao and caches the result in
  // _customAlertDao.
  @Override
  public CustomAlertDao customAlertsDao() {
    if (_customAlertDao != null) {
      return _customAlertDao;
    } else {
      synchronized(this) {
        if(_customAlertDao == null) {
          _customAlertDao = new CustomAlertDao_Impl(this);
        }
        return _customAlertDao;
      }
    }
  }

  // Returns the AccuracyDao, built as AccuracyDao_Impl on this database and cached after the first
  // call.
  @Override
  public AccuracyDao accuracyIndicationDao() {
    if (_accuracyDao != null) {
      return _accuracyDao;
    } else {
      synchronized(this) {
        if(_accuracyDao == null) {
          _accuracyDao = new AccuracyDao_Impl(this);
        }
        return _accuracyDao;
      }
    }
  }

  // Like the other DAOs, it is bound to this database instance, so a separate Database_Impl gets
  // its own SettingsDao_Impl.
  @Override
  public SettingsDao settingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }
}
