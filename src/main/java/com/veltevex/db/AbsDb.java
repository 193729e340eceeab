/*
 * Wraps SQLiteOpenHelper and forwards each call to the one SQLiteDatabase handle held in mDb.
 * openWrite must run first: until then mDb is null and every other method throws
 * NullPointerException. Subclasses supply the schema through onCreate and onUpgrade.
 */
package com.veltevex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbsDb extends SQLiteOpenHelper {

    /**
     * Shared with subclasses and set only by openWrite; getWritableDatabase hands back the already
     * open database on repeated calls.
     */
    protected SQLiteDatabase mDb;

    public AbsDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public AbsDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public void openWrite() {
        mDb = getWritableDatabase();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * The bindArgs fill the ? placeholders in order, which keeps the values out of the SQL text.
     */
    public void execSQL(String sql, String... bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor select(String sql) {
        return mDb.rawQuery(sql, null);
    }

    public Cursor select(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    /**
     * Call this first, then setTransactionSuccessful, then endTransaction in a finally block;
     * ending without the success mark rolls back every change made since begin.
     */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    /**
     * Works like beginTransaction, but the transaction starts in immediate rather than exclusive
     * mode.
     */
    public void beginTransactionNonExclusive() {
        mDb.beginTransactionNonExclusive();
    }

    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(tableName, values, whereClause, whereArgs);
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return mDb.replace(table, nullColumnHack, initialValues);
    }

    public long delete(String tableName, String whereClause, String[] whereArgs) {
        return mDb.delete(tableName, whereClause, whereArgs);
    }

    public long delete(String tableName, String whereClause) {
        return mDb.delete(tableName, whereClause, null);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        return mDb.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    /**
     * Returns the new row id, or -1 when the insert fails; insertOrThrow throws SQLException
     * instead.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        return mDb.insert(tableName, nullColumnHack, values);
    }

    public long insertOrThrow(String tableName, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(tableName, nullColumnHack, values);
    }

    public long insertWithOnConflict(String tableName, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(tableName, nullColumnHack, values, conflictAlgorithm);
    }
}
