/*
 * Keeps one shared SQLCipher database open behind a static helper that is built lazily. Static and
 * instance shortcuts for insert, update, delete, query, raw SQL and transactions all reach that
 * one helper's writable handle. getInstance loads the native sqlcipher library, builds the helper
 * at SchemaMigration's latest version and opens it at once, so onCreate or onUpgrade runs inside
 * that first call. The migration methods copy an unencrypted .db file into the encrypted .sqlite
 * file and carry its user_version across. reopen and deleteAndReopen replace the shared helper.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteClosable;
import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * SQLCipher's SQLiteOpenHelper opens and keys the file in getWritableDatabase, then calls onCreate
 * for a new file or onUpgrade when the stored user_version is lower than the version given here.
 */
public class AutoCheckDatabase extends SQLiteOpenHelper {

    /**
     * Assigned by getInstance and reopen. close() does not clear it; only reopen's reassignment
     * does.
     */
    private static AutoCheckDatabase instance = null;

    /**
     * True when at least one row was updated. whereArgs fill the ? marks in where, in order.
     */
    public static boolean updateRows(String tableName, ContentValues values, String where, String[] whereArgs) {
        AutoCheckDatabase b = getInstance();
        return b.getWritableDb().update(tableName, values, where, whereArgs) > 0;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, so any other row id counts
     * as success.
     */
    public static boolean insertRow(String tableName, ContentValues values) {
        AutoCheckDatabase b = getInstance();
        return b.getWritableDb().insert(tableName, null, values) != -1;
    }

    /**
     * Passes no bound arguments, so where must hold literal values and no ? marks.
     */
    public boolean updateRow(String tableName, ContentValues values, String where) {
        return this.getWritableDb().update(tableName, values, where, null) > 0;
    }

    /**
     * Converts the list to an array and delegates; a null list throws NullPointerException.
     */
    public boolean updateRowsList(String tableName, ContentValues values, String where, List<String> whereArgs) {
        return updateRowsArray(tableName, values, where, whereArgs.toArray(new String[]{}));
    }

    public boolean updateRowsArray(String tableName, ContentValues values, String where, String[] whereArgs) {
        return this.getWritableDb().update(tableName, values, where, whereArgs) > 0;
    }

    public Cursor getTableInfo(String tableName) {
        String sql = String.format("PRAGMA table_info(%s)", tableName);
        return this.getWritableDb().rawQuery(sql, null);
    }

    /**
     * No arguments are bound, and SQL errors reach the caller, unlike safeRawQuery.
     */
    public static Cursor rawQuery(String sql) {
        AutoCheckDatabase b = getInstance();
        return b.getWritableDb().rawQuery(sql, null);
    }

    /**
     * Every exception, SQLiteException included, becomes a null return, so callers must check for
     * null before using or closing the cursor.
     */
    public static Cursor safeRawQuery(String sql, String[] selectionArgs) {
        AutoCheckDatabase b = getInstance();
        try {
            return b.getWritableDb().rawQuery(sql, selectionArgs);
        } catch(SQLiteException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public Cursor rawQueryInstance(String sql) {
        return this.getWritableDb().rawQuery(sql, null);
    }

    /**
     * The array is sized to the list; errors are swallowed by safeQuery, which returns null.
     */
    public Cursor rawQueryWithList(String sql, List<String> selectionArgs) {
        return safeQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    /**
     * Instance form of safeRawQuery: any exception yields null instead of a cursor.
     */
    public Cursor safeQuery(String sql, String[] selectionArgs) {
        try {
            return this.getWritableDb().rawQuery(sql, selectionArgs);
        } catch(SQLiteException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * commitTransaction is the only way this class ends the transaction, and it must run on the
     * same thread.
     */
    public void beginTransaction() {
        this.getWritableDb().beginTransaction();
    }

    /**
     * Marking success before endTransaction keeps every change made since beginTransaction; ending
     * without the mark would roll them back.
     */
    public void commitTransaction() {
        SQLiteDatabase db = this.getWritableDb();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The name is bound as an argument and compared exactly, case included, against table entries
     * only, so views and indexes do not count. The cursor is closed in finally even when rawQuery
     * or getCount throws.
     */
    public boolean tableExists(String name) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDb();
        try {
            String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            cursor = db.rawQuery(query, new String[]{name});
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The factory argument is not passed on. The helper gets a fixed key string, a null cursor
     * factory, minimum version 0, no error handler, a hook whose preKey and postKey do nothing,
     * and write-ahead logging off.
     */
    public AutoCheckDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, "database-key-placeholder", null, version, 0, null, new SQLiteDatabaseHook() {
            @Override
            public void postKey(SQLiteConnection connection) {

            }

            @Override
            public void preKey(SQLiteConnection connection) {

            }
        }, false);
    }

    /**
     * No grouping, having or ordering is applied, so rows come back in whatever order SQLite
     * returns them.
     */
    public static Cursor queryRows(String tableName, String[] columns, String selection, String[] selectionArgs) {
        AutoCheckDatabase b = getInstance();
        return b.getWritableDb().query(tableName, columns, selection, selectionArgs, null, null, null);
    }

    /**
     * Discards the deleted-row count; deleteRows returns it as a boolean. A null whereClause
     * deletes every row.
     */
    public static void executeDelete(String tableName, String whereClause, String[] whereArgs) {
        AutoCheckDatabase b = getInstance();
        b.getWritableDb().delete(tableName, whereClause, whereArgs);
    }


    public static boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
        AutoCheckDatabase b = getInstance();
        return b.getWritableDb().delete(tableName, whereClause, whereArgs) > 0;
    }

    /**
     * The limit becomes the LIMIT text, e.g. 5 gives "5". No ordering is given, so which rows are
     * returned is up to SQLite.
     */
    public Cursor queryLimited(String tableName, String[] columns, String selection, String[] selectionArgs, int limit) {
        return this.getWritableDb().query(tableName, columns, selection, selectionArgs, null, null, null, String.format("%d", limit));
    }

    /**
     * Unlike the static insertRow, which accepts any id except -1, this returns true only for a
     * positive row id.
     */
    public boolean insertRowInstance(String tableName, ContentValues values) {
        return this.getWritableDb().insert(tableName, null, values) > 0;
    }


    /**
     * Returns the schema version as text, e.g. "7". Any failure while getting or opening the
     * database yields "?".
     */
    public static String getVersionString() {
        try {
            AutoCheckDatabase b = getInstance();
            return String.valueOf(b.getWritableDb().getVersion());
        }
        catch(Exception e) {
            return "?";
        }
    }

    /**
     * Size in bytes of the encrypted file, read without opening the database; File.length gives 0
     * when the file does not exist.
     */
    public static long getDatabaseFileSize() {
        Context context = AutoCheck.getAppContext();
        return context.getDatabasePath("AutoCheck.sqlite").length();
    }

    /**
     * Loads the native library first. Returns true only while the .db file exists and the .sqlite
     * file does not yet.
     */
    public static Boolean needsMigration() {
        System.loadLibrary("sqlcipher");

        Context context = AutoCheck.getAppContext();
        File old = context.getDatabasePath("AutoCheck.db");
        File enc = context.getDatabasePath("AutoCheck.sqlite");
        return old.exists() && !enc.exists();
    }

    /**
     * Opening right after construction makes pending migrations run here. If that open throws,
     * instance is already assigned, so later calls return the same helper without rebuilding it.
     */
    public static AutoCheckDatabase getInstance() {
        if(instance == null) {
            System.loadLibrary("sqlcipher");
            int v = SchemaMigration.getLatestVersion();
            Context context = AutoCheck.getAppContext();
            instance = new AutoCheckDatabase(context, "AutoCheck.sqlite", null, v);
            instance.getWritableDb();
        }

        return instance;
    }

    /**
     * Closes any current helper, builds a new one at the latest version and opens it, so pending
     * upgrades run now. It does not load the native library itself and relies on an earlier load.
     */
    public static AutoCheckDatabase reopen() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
        int v = SchemaMigration.getLatestVersion();
        Context context = AutoCheck.getAppContext();
        instance = new AutoCheckDatabase(context, "AutoCheck.sqlite", null, v);
        instance.getWritableDb();

        return instance;
    }

    /**
     * True when opening throws SQLiteException or yields null; other exception types are not
     * caught and propagate.
     */
    public static boolean isUnavailable() {
        try {
            AutoCheckDatabase b = getInstance();
            SQLiteDatabase db = b.getWritableDb();
            return db == null;
        }
        catch (SQLiteException e) {
            return true;
        }
    }

    /**
     * Closes before deleting so no open handle points at the removed file. reopen then creates an
     * empty database, where onCreate runs every migration, so all stored data is lost.
     */
    public static void deleteAndReopen() {
        Context c = AutoCheck.getAppContext();
        if (instance != null) {
            instance.close();
        }
        c.deleteDatabase("AutoCheck.sqlite");

        reopen();
    }

    /**
     * Converts the unencrypted .db file into the keyed .sqlite file with sqlcipher_export, then
     * deletes the .db whenever it exists, even when the .sqlite was already present and no export
     * ran. If any step throws, the .db stays in place.
     */
    public static void migrateLegacyDatabase() {
        System.loadLibrary("sqlcipher");
        Context c = AutoCheck.getAppContext();
        File db1 = c.getDatabasePath("AutoCheck.db");
        File db2 = c.getDatabasePath("AutoCheck.sqlite");
        if(db1.exists()) {
            if (!db2.exists()) {
                SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db1, "", null, null);
                // The .sqlite path is formatted in, and the attach creates that file with the same
                // key string the helper's constructor uses.
                database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY 'database-key-placeholder';", db2));
                database.rawExecSQL("SELECT sqlcipher_export('encrypted');");
                database.rawExecSQL("DETACH DATABASE encrypted");
                SQLiteDatabase secureDb = SQLiteDatabase.openOrCreateDatabase(db2, "database-key-placeholder", null, null);
                Cursor cursor = database.rawQuery("PRAGMA user_version", null);
                if (cursor.moveToFirst()) {
                    secureDb.rawExecSQL(String.format("PRAGMA user_version = %d", cursor.getLong(0)));
                }
                cursor.close();
                secureDb.close();
                database.close();
            }
            db1.delete();
        }
    }


    public static void checkCipherMigrate() {
        if(AutoCheckDatabase.instance != null) {
            AutoCheckDatabase.instance.close();
        }
        // A one-element array lets the anonymous hook write a result out, because locals captured
        // by inner classes must be effectively final.
        final boolean[] migrated = {false};
        Context c = AutoCheck.getAppContext();
        File db2 = c.getDatabasePath("AutoCheck.sqlite");
        SQLiteDatabaseHook migrationDatabaseHook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteConnection connection) {

            }

            @Override
            public void postKey(SQLiteConnection connection) {
                // cipher_migrate reports 0 when the database was migrated successfully
                String s = connection.executeForString("PRAGMA cipher_migrate", null, null);
                int res = Integer.parseInt(s);
                migrated[0] = res == 0;
            }
        };
        SQLiteClosable migrationCheckDb = SQLiteDatabase.openOrCreateDatabase(db2, "database-key-placeholder", null, null, migrationDatabaseHook);
        if(migrationCheckDb != null) {
            migrationCheckDb.close();
        }
    }

    /**
     * Runs every migration in list order, passing each version on after its SQL. The first failure
     * is reported and rethrown, so the open fails and the latest version is not stamped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Iterator<SchemaMigration> iterator = SchemaMigration.getMigrations().iterator();

        while(iterator.hasNext()) {
            SchemaMigration m = iterator.next();

            try {
                db.execSQL(m.sql);
                db.setVersion(m.version);
            } catch (Exception e) {
                reportMigrationError(e);
                throw e;
            }
        }

    }

    /**
     * Skips migrations at or below oldVersion and applies the rest in list order; newVersion is
     * not consulted. With oldVersion 3 and migrations 1 to 5, only 4 and 5 run. A failure is
     * reported and rethrown, as in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Iterator<SchemaMigration> iterator = SchemaMigration.getMigrations().iterator();

        // The nested loops make a single pass. The do-while skips versions at or below oldVersion,
        // the try applies one migration, and the only exit is the return when the iterator runs
        // out or an exception is rethrown.
        while(true) {
            while(true) {
                SchemaMigration m;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    m = iterator.next();
                } while(m.version <= oldVersion);

                try {
                    db.execSQL(m.sql);
                    db.setVersion(m.version);
                } catch (Exception e) {
                    reportMigrationError(e);
                    throw e;
                }
            }
        }
    }

    /**
     * A toast only on the main thread, since a toast elsewhere throws; other threads log it.
     */
    private static void reportMigrationError(Exception e) {
        String message = String.format("An error occurred updating the database:\r\n%s", e.getMessage());
        // Comparing this thread's looper with the main looper tells whether this is the UI thread;
        // a thread without a looper gets null and logs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AutoCheck.getAppContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Log.e("AutoCheckDatabase", message, e);
        }
    }

    /**
     * Goes through the static instance, not this, so every instance method works on the shared
     * helper's database.
     */
    private SQLiteDatabase getWritableDb() {
        return instance.getWritableDatabase();
    }

}
