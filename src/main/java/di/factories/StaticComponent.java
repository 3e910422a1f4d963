package di.factories;

import components.ResourceTracker;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;

/**
 * Shared factory that delegates to ResourceTracker.create() and ignores the container.
 */
public final class StaticComponent implements InstanceFactory {

    public static final StaticComponent INSTANCE = new StaticComponent();

    private StaticComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return ResourceTracker.create();
    }
}
