/*
 * Stateless factory that is reached only through INSTANCE, since its constructor is private. Each
 * create call returns the result of Cleaner.create() unchanged.
 */
package di.factories;

import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Shared factory that delegates to Cleaner.create() and ignores the container.
 */
public final class StaticComponent implements ComponentFactory {

    public static final StaticComponent INSTANCE = new StaticComponent();

    private StaticComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return Cleaner.create();
    }
}
