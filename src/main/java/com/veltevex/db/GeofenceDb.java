/*
 * Provides one shared SQLite database, built lazily and opened writable on first access. It holds
 * key-value attributes, failed uploads queued as JSON, KML files, presence states and failed KML
 * files. onCreate builds the version-18 schema directly, while onUpgrade brings an older file
 * forward through cumulative steps.
 */
package com.veltevex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veltevex.GeofenceApplication;

public class GeofenceDb extends AbsDb {

    private static final String DB_FILE_NAME = "geofence.db";
    /**
     * Raising this needs a matching oldVersion block in onUpgrade and the same change in onCreate,
     * because fresh installs never run onUpgrade.
     */
    private static final int VERSION = 18;

    private static GeofenceDb instance;

    /**
     * Synchronized so that concurrent first calls build and open only one helper; later calls
     * return that helper without reopening it.
     */
    public static synchronized GeofenceDb getInstance() {
        if (instance == null) {
            instance = new GeofenceDb(GeofenceApplication.getContext());
            instance.openWrite();
        }

        return instance;
    }

    private GeofenceDb(Context baseContext) {
        super(baseContext, DB_FILE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Key-value store: SendPositionCommand deletes the auth token under attrKey 'token', and
        // the upgrade steps set 'TOKEN_STATUS'.
        db.execSQL("CREATE TABLE GeneralAttribute("
                + "attrKey    VARCHAR(255) PRIMARY KEY,"
                + "attrValue  TEXT NOT NULL"
                + ")");

        // Queue of failed uploads, keyed by the UUID the commands generate; entityType, such as
        // POSITION or KML-STATE, tells how to read the JSON.
        db.execSQL("CREATE TABLE FailedEntity("
                + "uuid    VARCHAR(255) PRIMARY KEY,"
                + "entityType  VARCHAR(255) NOT NULL,"
                + "actualEntityJson TEXT NOT NULL"
                + ")");

        // The composite key lets the same _id exist once as a global file and once as a non-global
        // one.
        db.execSQL("CREATE TABLE KmlFile("
                + "_id INTEGER,"
                + "isGlobal INTEGER,"
                + "version INTEGER DEFAULT 0,"
                + "fileJson TEXT,"
                + "isExclusion INTEGER DEFAULT 0,"
                + "PRIMARY KEY(_id, isGlobal),"
                + "UNIQUE(_id, isGlobal)"
                + ")");

        // One row per combination of id, presence value and global flag; a row inserted without a
        // state gets -1.
        db.execSQL("CREATE TABLE PresenceState("
                + "_id INTEGER,"
                + "presence INTEGER DEFAULT 0,"
                + "isGlobal INTEGER DEFAULT 0,"
                + "state INTEGER DEFAULT -1,"
                + "PRIMARY KEY(_id, presence, isGlobal),"
                + "UNIQUE(_id, presence, isGlobal)"
                + ")");

        db.execSQL("CREATE TABLE FailedKmlFile("
                + "_id INTEGER,"
                + "isGlobal INTEGER DEFAULT 0,"
                + "fileJson TEXT,"
                + "PRIMARY KEY(_id, isGlobal))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step checks only oldVersion, so every step above the old version runs, in order.
        // Example: from version 12, the steps for 13 through 18 all run, rebuilding PresenceState,
        // emptying it, creating and emptying FailedEntity, adding isExclusion and creating
        // FailedKmlFile.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS KmlFile");

            // For a file older than 3, the version-11 step drops this table again and rebuilds it
            // with the composite key.
            db.execSQL("CREATE TABLE KmlFile("
                    + "_id INTEGER PRIMARY KEY,"
                    + "version INTEGER DEFAULT 0,"
                    + "fileJson TEXT"
                    + ")");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE PresenceState("
                    + "_id INTEGER PRIMARY KEY,"
                    + "state INTEGER DEFAULT -1"
                    + ")");
        }
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE GeneralAttribute");
            db.execSQL("CREATE TABLE GeneralAttribute("
                    + "attrKey    VARCHAR(255) PRIMARY KEY,"
                    + "attrValue  TEXT NOT NULL"
                    + ")");
        }
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE PresenceState");
            db.execSQL("CREATE TABLE PresenceState("
                    + "_id INTEGER PRIMARY KEY,"
                    + "presence INTEGER DEFAULT 0,"
                    + "state INTEGER DEFAULT -1"
                    + ")");
        }
        // REPLACE overwrites an existing TOKEN_STATUS row instead of failing on the primary key.
        if (oldVersion < 9) {
            db.execSQL("REPLACE INTO GeneralAttribute(attrKey, attrValue) VALUES('TOKEN_STATUS', '1')");
        }

        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS KmlFile");
            db.execSQL("CREATE TABLE KmlFile("
                    + "_id INTEGER,"
                    + "isGlobal INTEGER,"
                    + "version INTEGER DEFAULT 0,"
                    + "fileJson TEXT,"
                    + "PRIMARY KEY(_id, isGlobal),"
                    + "UNIQUE(_id, isGlobal)"
                    + ")");
        }

        if (oldVersion < 13) {
            db.execSQL("DROP TABLE PresenceState");
            db.execSQL("DROP TABLE IF EXISTS PresenceStateInside");
            db.execSQL("DROP TABLE IF EXISTS PresenceStateOutside");

            db.execSQL("CREATE TABLE PresenceState("
                    + "_id INTEGER,"
                    + "presence INTEGER DEFAULT 0,"
                    + "isGlobal INTEGER DEFAULT 0,"
                    + "state INTEGER DEFAULT -1,"
                    + "PRIMARY KEY(_id, presence, isGlobal),"
                    + "UNIQUE(_id, presence, isGlobal)"
                    + ")");
        }

        if (oldVersion < 14) {
            // Empties the presence rows, including those in a file already at version 13.
            db.execSQL("DELETE FROM PresenceState");
        }

        if (oldVersion < 15) {
            db.execSQL("CREATE TABLE FailedEntity("
                    + "uuid    VARCHAR(255) PRIMARY KEY,"
                    + "entityType  VARCHAR(255) NOT NULL,"
                    + "actualEntityJson TEXT NOT NULL"
                    + ")");
        }

        if (oldVersion < 16) {
            db.execSQL("DELETE FROM FailedEntity;");
        }

        if (oldVersion < 17) {
            // Existing rows take isExclusion 0 from the default, which matches the column onCreate
            // declares.
            db.execSQL("ALTER TABLE KmlFile ADD COLUMN isExclusion INTEGER DEFAULT 0");
        }

        if (oldVersion < 18) {
            db.execSQL("CREATE TABLE FailedKmlFile("
                    + "_id INTEGER,"
                    + "isGlobal INTEGER DEFAULT 0,"
                    + "fileJson TEXT,"
                    + "PRIMARY KEY(_id, isGlobal))");
        }
    }
}
