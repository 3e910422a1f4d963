package di.factories;

import components.BaseService;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;

/**
 * Shared factory that returns a new BaseService on each call and reads nothing from the container.
 */
public final class SimpleComponent implements InstanceFactory {

    public static final SimpleComponent INSTANCE = new SimpleComponent();

    private SimpleComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new BaseService();
    }
}
