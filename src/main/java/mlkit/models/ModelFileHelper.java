package mlkit.models;

import k2.d_2;

import w5.i_2;

public class ModelFileHelper {
    private static final d_2 logger = new d_2("ModelFileHelper", "");

    private final i_2 modelSource;

    public ModelFileHelper(i_2 resourceSource) {
        this.modelSource = resourceSource;
    }

    /**
     * Each path fills the model kind into one format, so "translate" gives
     * "com.google.mlkit.translate.models".
     */
    public static final String translateModelsPath = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsPath = String.format("com.google.mlkit.%s.models", "custom");
    /*package*/ static final String baseModelsPath = String.format("com.google.mlkit.%s.models", "base");
}
