// Stand-in for SQLCipher for Android's DatabaseErrorHandler over android.database.sqlite; the key is not applied.
package net.zetetic.database;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
