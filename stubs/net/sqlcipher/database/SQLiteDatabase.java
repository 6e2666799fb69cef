// Stand-in for android-database-sqlcipher's net.sqlcipher.database.SQLiteDatabase: a connection
// opened by SQLiteOpenHelper with a passphrase. It wraps Android's own SQLiteDatabase (the pages
// are not encrypted; the passphrase is checked by SQLiteOpenHelper when the file is opened) and
// has only the members the app calls. Android's SQL errors come out as
// net.sqlcipher.database.SQLiteException.
package net.sqlcipher.database;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /** Passed as null by the app; the stand-in always makes its own cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new Cursor(db.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Returns the new row id, or -1 when the row could not be inserted. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void close() {
        db.close();
    }

    private static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        return new SQLiteException(e.getMessage(), e);
    }
}
