/*
 * Answers whether a heartbeat is due for one SDK, globally, for both or for neither, by asking the
 * HeartbeatStorage returned by storageProvider at the current time. The Context constructor wires
 * storage through StorageProviderFactory, wrapped in w_2, and builds a single-thread executor on
 * HeartbeatThreadFactory. The three-argument constructor takes all of these directly. component()
 * ties the class to the h4 types, and ControllerFactory.a calls the Context constructor.
 */
package app.heartbeat;

import android.content.Context;

import h4.q_2;
import h4.w_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatInfoImpl implements HeartbeatInfo {
    private static final ThreadFactory threadFactory = HeartbeatThreadFactory.getInstance();
    private final Executor executor;
    private final Set<HeartbeatProvider> heartbeatProviders;
    private d5.b_2<HeartbeatStorage> storageProvider;

    HeartbeatInfoImpl(d5.b_2<HeartbeatStorage> storageProvider, Set<HeartbeatProvider> heartbeatProviders, Executor executor) {
        this.storageProvider = storageProvider;
        this.heartbeatProviders = heartbeatProviders;
        this.executor = executor;
    }

    HeartbeatInfoImpl(Context context, Set<HeartbeatProvider> heartbeatProviders) {
        // With no core threads, an unbounded LinkedBlockingQueue and a maximum of one, tasks run
        // one at a time on a single thread that ends after 30 idle seconds.
        this(new w_2(StorageProviderFactory.create(context)), heartbeatProviders, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    public static h4.d_2<HeartbeatInfo> component() {
        return h4.d_2.a(HeartbeatInfo.class).b(q_2.i(Context.class)).b(q_2.k(HeartbeatProvider.class)).e(ControllerFactory.getInstance()).c();
    }

    @Override // app.heartbeat.HeartbeatInfo
    public HeartbeatResult getHeartbeatResult(String sdkName) {
        // Both storage checks take this one timestamp, so they judge the same instant.
        long millis = System.currentTimeMillis();
        boolean sdkWantsHeartbeat = this.storageProvider.get().isSdkHeartbeat(sdkName, millis);
        boolean globalWantsHeartbeat = this.storageProvider.get().isGlobalHeartbeat(millis);
        // Checked first because COMBINED covers both cases: its code 3 is SDK's 1 plus GLOBAL's 2.
        if (sdkWantsHeartbeat && globalWantsHeartbeat) {
            return HeartbeatResult.COMBINED;
        }
        if (globalWantsHeartbeat) {
            return HeartbeatResult.GLOBAL;
        }
        if (sdkWantsHeartbeat) {
            return HeartbeatResult.SDK;
        }
        return HeartbeatResult.NONE;
    }
}
