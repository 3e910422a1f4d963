package di.factories;

import components.ComponentContainer;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;
import mlkit.models.ModelFileHelper;

/**
 * Shared factory that builds a ModelFileHelper from the container's ComponentContainer.
 */
public final class WrapperComponent implements InstanceFactory {

    public static final WrapperComponent INSTANCE = new WrapperComponent();

    private WrapperComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new ModelFileHelper(
                container.get(ComponentContainer.class));
    }
}
