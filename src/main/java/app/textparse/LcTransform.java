/*
 * Lowercases using the device's default locale.
 */
package app.textparse;

/**
 * Lower case (LC).
 */
public class LcTransform implements TextRule {
    @Override
    public String apply(String text) {
        return text.toLowerCase();
    }
}
