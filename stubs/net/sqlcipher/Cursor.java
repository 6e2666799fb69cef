// Stand-in for android-database-sqlcipher's net.sqlcipher.Cursor: the result of
// SQLiteDatabase.rawQuery. It wraps an Android cursor and has only the members the app calls;
// Android's SQL errors come out as net.sqlcipher.database.SQLiteException.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteException;

public class Cursor {

    private final android.database.Cursor cursor;

    public Cursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToNext() {
        try {
            return cursor.moveToNext();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public byte[] getBlob(int columnIndex) {
        try {
            return cursor.getBlob(columnIndex);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public String getString(int columnIndex) {
        try {
            return cursor.getString(columnIndex);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int getInt(int columnIndex) {
        try {
            return cursor.getInt(columnIndex);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        cursor.close();
    }
}
