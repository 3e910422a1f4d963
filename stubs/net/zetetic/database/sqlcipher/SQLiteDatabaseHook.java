// Stand-in for SQLCipher for Android's SQLiteDatabaseHook over android.database.sqlite; the key is not applied.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
