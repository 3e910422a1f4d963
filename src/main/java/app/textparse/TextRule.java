package app.textparse;

/**
 * One text transform of the "preprocess"/"postprocess" codes. Never returns null.
 */
public interface TextRule {
    String apply(String text);
}
