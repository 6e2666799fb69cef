// Stand-in for android-database-sqlcipher's net.sqlcipher.database.SQLiteOpenHelper: opens (and on
// first use creates) a database file in the app's databases folder with a passphrase, calls
// onCreate/onUpgrade as the version requires, and returns a net.sqlcipher SQLiteDatabase.
// It is built on Android's own SQLite: the pages are not encrypted, but the passphrase is kept.
// When a database is created, a random salt and the SHA-256 hash of salt + passphrase are stored
// in a small table inside it (KEY_TABLE); every later open recomputes the hash, and a different
// passphrase closes the file and throws SQLiteException("file is not a database"), as SQLCipher
// does for a wrong key. Existing files that are not SQLite files, SQLite files without that table
// (unless they are still empty) and SQLite's own side files (-journal, -wal, -shm, which the app's
// listing of Context.databaseList() also meets) fail the same way and are left untouched.
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public abstract class SQLiteOpenHelper {

    /** Table holding the salt and the salted SHA-256 hash of the database's passphrase. */
    private static final String KEY_TABLE = "passphrase_check";

    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return open(password);
    }

    /** Opens read-write like getWritableDatabase, as Android's own helper does when it can. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return open(password);
    }

    private SQLiteDatabase open(String password) {
        if (database != null && database.getAndroidDatabase().isOpen()) {
            return database;
        }
        if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
            throw notADatabase();
        }
        File file = context.getDatabasePath(name);
        if (file.length() > 0 && !hasSQLiteHeader(file)) {
            throw notADatabase();
        }
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }

        android.database.sqlite.SQLiteDatabase db;
        try {
            // DELETE journal mode leaves no side file next to the database once a transaction
            // ends, and the error handler keeps Android from deleting a file it cannot read.
            db = android.database.sqlite.SQLiteDatabase.openDatabase(file,
                    new android.database.sqlite.SQLiteDatabase.OpenParams.Builder()
                            .setOpenFlags(android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY)
                            .setJournalMode("DELETE")
                            .setErrorHandler(new DatabaseErrorHandler() {
                                @Override
                                public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
                                }
                            })
                            .build());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException("file is not a database", e);
        }

        SQLiteDatabase wrapper = new SQLiteDatabase(db);
        try {
            boolean hasKey = hasKeyTable(db);
            if (hasKey ? !keyMatches(db, password) : !isEmpty(db)) {
                throw notADatabase();
            }
            int oldVersion = db.getVersion();
            if (!hasKey || oldVersion < version) {
                db.beginTransaction();
                try {
                    if (!hasKey) {
                        writeKey(db, password);
                    }
                    if (oldVersion == 0) {
                        onCreate(wrapper);
                    } else if (oldVersion < version) {
                        onUpgrade(wrapper, oldVersion, version);
                    }
                    if (oldVersion < version) {
                        db.setVersion(version);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            db.close();
            throw e;
        } catch (android.database.sqlite.SQLiteException e) {
            db.close();
            throw new SQLiteException(e.getMessage(), e);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = wrapper;
        return database;
    }

    private static SQLiteException notADatabase() {
        return new SQLiteException("file is not a database");
    }

    private static boolean hasSQLiteHeader(File file) {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        return Arrays.equals(header, SQLITE_HEADER);
    }

    private static boolean hasKeyTable(android.database.sqlite.SQLiteDatabase db) {
        return count(db, "select count(*) from sqlite_master where type='table' and name=?",
                new String[]{KEY_TABLE}) > 0;
    }

    /** True while the file holds nothing but Android's own metadata table. */
    private static boolean isEmpty(android.database.sqlite.SQLiteDatabase db) {
        return count(db, "select count(*) from sqlite_master where name<>?",
                new String[]{"android_metadata"}) == 0;
    }

    private static long count(android.database.sqlite.SQLiteDatabase db, String sql, String[] args) {
        android.database.Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static boolean keyMatches(android.database.sqlite.SQLiteDatabase db, String password) {
        android.database.Cursor cursor = db.rawQuery("select salt, hash from " + KEY_TABLE, null);
        try {
            return cursor.moveToNext()
                    && MessageDigest.isEqual(cursor.getBlob(1), hash(cursor.getBlob(0), password));
        } finally {
            cursor.close();
        }
    }

    private static void writeKey(android.database.sqlite.SQLiteDatabase db, String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        db.execSQL("create table " + KEY_TABLE + " (salt BLOB NOT NULL, hash BLOB NOT NULL)");
        db.execSQL("insert into " + KEY_TABLE + " (salt, hash) values (?, ?)",
                new Object[]{salt, hash(salt, password)});
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
