package app.textparse;

/**
 * Leading and trailing whitespace removed (TR).
 */
public class TrTransform implements TextRule {
    @Override
    public String apply(String text) {
        return text.trim();
    }
}
