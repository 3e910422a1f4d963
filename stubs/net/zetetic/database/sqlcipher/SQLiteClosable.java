// Stand-in for SQLCipher for Android's SQLiteClosable over android.database.sqlite; the key is not applied.
package net.zetetic.database.sqlcipher;

import java.io.Closeable;

public abstract class SQLiteClosable implements Closeable {
    @Override
    public abstract void close();
}
