/*
 * Singleton ThreadFactory that HeartbeatInfoImpl uses for its executor, giving every thread the
 * same fixed name.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;

final class HeartbeatThreadFactory implements ThreadFactory {
    private static final HeartbeatThreadFactory instance = new HeartbeatThreadFactory();

    private HeartbeatThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return instance;
    }

    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable runnable) {
        // Daemon status and priority are inherited from the creating thread, as Thread's
        // constructor does.
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
