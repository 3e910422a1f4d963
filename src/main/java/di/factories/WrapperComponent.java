/*
 * Looks up MlKitContext from the container on each create call and wraps it in a new
 * ModelFileHelper. Because the constructor is private, INSTANCE is the sole factory object.
 */
package di.factories;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import mlkit.models.ModelFileHelper;

/**
 * Shared factory that builds a ModelFileHelper from the container's MlKitContext.
 */
public final class WrapperComponent implements ComponentFactory {

    public static final WrapperComponent INSTANCE = new WrapperComponent();

    private WrapperComponent() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new ModelFileHelper(
                container.get(MlKitContext.class));
    }
}
