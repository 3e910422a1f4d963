/*
 * Resolves the Cleaner from the container on each create call and returns a new CloseGuard.Factory
 * built on it. The private constructor leaves INSTANCE as the only factory object.
 */
package di.factories;

import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Wraps the Cleaner resolved from the container in a client.
 */
public final class ChainedComponent implements ComponentFactory {

    public static final ChainedComponent INSTANCE = new ChainedComponent();

    private ChainedComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new CloseGuard.Factory(container.get(Cleaner.class));
    }
}
