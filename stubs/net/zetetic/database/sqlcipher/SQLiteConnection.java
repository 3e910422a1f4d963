// Stand-in for SQLCipher for Android's SQLiteConnection over android.database.sqlite; the key is not applied.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.os.CancellationSignal;

public final class SQLiteConnection {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The first column of the first row, or null when the statement returns no row. */
    public String executeForString(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        String[] args = null;
        if (bindArgs != null) {
            args = new String[bindArgs.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
            }
        }
        try (Cursor cursor = db.rawQuery(sql, args, cancellationSignal)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Runs the hook's callbacks one after the other: with no key to apply there is nothing between them. */
    static void runHook(SQLiteDatabaseHook hook, android.database.sqlite.SQLiteDatabase db) {
        if (hook != null) {
            SQLiteConnection connection = new SQLiteConnection(db);
            hook.preKey(connection);
            hook.postKey(connection);
        }
    }
}
