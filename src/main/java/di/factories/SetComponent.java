package di.factories;

import java.util.Set;

import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;
import registry.RegistrationManager;

/**
 * Hands every registered RegistrationManager.Registration to a single RegistrationManager.
 */
public final class SetComponent implements InstanceFactory {

    public static final SetComponent INSTANCE = new SetComponent();

    private SetComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        Set set = container.getAll(RegistrationManager.Registration.class);
        return new RegistrationManager(set);
    }
}
