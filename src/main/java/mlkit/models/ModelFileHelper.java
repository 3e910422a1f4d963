package mlkit.models;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/**
 * Holds an ML Kit context and the folder names for translate, custom and base model files. Each
 * name is built by filling "com.google.mlkit.%s.models" with the model kind.
 */
public class ModelFileHelper {
    private static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");

    private final MlKitContext mlKitContext;

    public ModelFileHelper(MlKitContext mlKitContext) {
        this.mlKitContext = mlKitContext;
    }

    /**
     * For example, "translate" gives "com.google.mlkit.translate.models".
     */
    public static final String translateModelsPath = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsPath = String.format("com.google.mlkit.%s.models", "custom");
    /*package*/ static final String baseModelsPath = String.format("com.google.mlkit.%s.models", "base");
}
