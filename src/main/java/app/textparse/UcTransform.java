package app.textparse;

/**
 * Upper case (UC).
 */
public class UcTransform implements TextRule {
    @Override
    public String apply(String text) {
        return text.toUpperCase();
    }
}
