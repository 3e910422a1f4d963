/*
 * On each create call, reads the container's set of RemoteModelManagerRegistration entries and
 * passes that set, untyped, to a new RemoteModelManager. The private constructor leaves INSTANCE
 * as the only factory.
 */
package di.factories;

import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.model.RemoteModelManager;

/**
 * Hands every registered RemoteModelManager.RemoteModelManagerRegistration to a single
 * RemoteModelManager.
 */
public final class SetComponent implements ComponentFactory {

    public static final SetComponent INSTANCE = new SetComponent();

    private SetComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        Set set = container.setOf(RemoteModelManager.RemoteModelManagerRegistration.class);
        return new RemoteModelManager(set);
    }
}
