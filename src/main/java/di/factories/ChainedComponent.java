package di.factories;

import components.ResourceTracker;
import components.ResourceTrackerClient;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;

/**
 * Wraps the ResourceTracker resolved from the container in a client.
 */
public final class ChainedComponent implements InstanceFactory {

    public static final ChainedComponent INSTANCE = new ChainedComponent();

    private ChainedComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new ResourceTrackerClient(container.get(ResourceTracker.class));
    }
}
