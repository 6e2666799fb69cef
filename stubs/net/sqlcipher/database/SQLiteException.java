// Stand-in for android-database-sqlcipher's net.sqlcipher.database.SQLiteException: the error the
// stand-in database classes throw, both for SQL errors and for a passphrase that does not match
// ("file is not a database"). It extends Android's own SQLiteException, so code catching either
// type catches it.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
