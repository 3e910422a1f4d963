/*
 * Holds a Context, and each get() call passes it to HeartbeatStorage.create; no result is kept
 * here.
 */
package app.heartbeat;

import android.content.Context;

final class StorageProviderFactory implements d5.b_2 {
    private final Context context;

    private StorageProviderFactory(Context context) {
        this.context = context;
    }

    public static d5.b_2 create(Context context) {
        return new StorageProviderFactory(context);
    }

    @Override // d5.b_2
    public Object get() {
        return HeartbeatStorage.create(this.context);
    }
}
