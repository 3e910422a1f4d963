/*
 * Builds a new SettingsHolder from the ComponentContainer that the resolver supplies, once per
 * create call. The private constructor makes INSTANCE the only factory object.
 */
package di.factories;

import app.settings.SettingsHolder;
import components.ComponentContainer;
import di.runtime.DependencyResolver;
import di.runtime.InstanceFactory;

public final class InjectedComponent implements InstanceFactory {

    public static final InjectedComponent INSTANCE = new InjectedComponent();

    private InjectedComponent() {
    }

    @Override
    public final Object create(DependencyResolver container) {
        return new SettingsHolder(
                container.get(ComponentContainer.class));
    }
}
