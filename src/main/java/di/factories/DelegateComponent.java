/*
 * Each create call builds a new ExecutorSelector around the container's MlKitThreadPool provider.
 * The private constructor leaves INSTANCE as the single shared factory object.
 */
package di.factories;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * The delegate gets a provider for MlKitThreadPool, not a MlKitThreadPool instance.
 */
public final class DelegateComponent implements ComponentFactory {

    public static final DelegateComponent INSTANCE = new DelegateComponent();

    private DelegateComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new ExecutorSelector(container.getProvider(MlKitThreadPool.class));
    }
}
