package di.factories;

import com.google.mlkit.common.sdkinternal.MlKitThreadPool;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Shared factory that returns a new MlKitThreadPool on each call and reads nothing from the container.
 */
public final class SimpleComponent implements ComponentFactory {

    public static final SimpleComponent INSTANCE = new SimpleComponent();

    private SimpleComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new MlKitThreadPool();
    }
}
