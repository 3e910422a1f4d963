/*
 * Stateless singleton whose method a builds a HeartbeatInfoImpl from the Context and
 * HeartbeatProvider set that it takes from the container it receives.
 */
package app.heartbeat;

import android.content.Context;

import h4.e_2;
import h4.h_2;

final class ControllerFactory implements h_2 {
    private static final ControllerFactory instance = new ControllerFactory();

    private ControllerFactory() {
    }

    public static h_2 getInstance() {
        return instance;
    }

    @Override // h4.h_2
    public Object a(e_2 componentContainer) {
        return new HeartbeatInfoImpl(componentContainer.a(Context.class), componentContainer.b(HeartbeatProvider.class));
    }
}
