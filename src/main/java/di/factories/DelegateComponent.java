package di.factories;

import components.BaseService;
import components.ServiceDelegate;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;

/**
 * The delegate gets a provider for BaseService, not a BaseService instance.
 */
public final class DelegateComponent implements InstanceFactory {

    public static final DelegateComponent INSTANCE = new DelegateComponent();

    private DelegateComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new ServiceDelegate(container.getProvider(BaseService.class));
    }
}
