/*
 * Registers SettingsHolder under RegistryKey. It returns a RegistrationManager.Registration that
 * pairs the key class with a provider for SettingsHolder, rather than with a resolved holder
 * instance.
 */
package di.factories;

import app.settings.SettingsHolder;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;
import registry.RegistrationManager;
import registry.RegistryKey;

public final class NestedComponent implements InstanceFactory {

    public static final NestedComponent INSTANCE = new NestedComponent();

    private NestedComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new RegistrationManager.Registration(
                RegistryKey.class,
                container.getProvider(SettingsHolder.class));
    }
}
