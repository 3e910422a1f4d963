// Stand-in for SQLCipher for Android's SQLiteDatabase over android.database.sqlite; the key is not applied.
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;

import net.zetetic.database.DatabaseErrorHandler;

public final class SQLiteDatabase extends SQLiteClosable {

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The password and the error handler are ignored. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabase(file, password, factory, errorHandler, null);
    }

    /**
     * The password is never applied and the error handler is never called in this stub, so the
     * file is an ordinary unencrypted SQLite database; SQLCipher instead keys the database with
     * the password and reports corruption to the handler.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, DatabaseErrorHandler errorHandler, SQLiteDatabaseHook databaseHook) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
        try {
            SQLiteConnection.runHook(databaseHook, db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** Unlike execSQL this also runs a SELECT, stepping it once and dropping its rows. */
    public void rawExecSQL(String sql, Object... args) {
        if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_SELECT) {
            try (Cursor cursor = db.rawQuery(sql, null)) {
                cursor.moveToFirst();
            }
        } else {
            db.execSQL(sql, args);
        }
    }

    @Override
    public void close() {
        db.close();
    }
}
