package app.textparse;

/**
 * Digits only (VN), a numeric value without the letters, spaces and punctuation OCR reads around it.
 */
public class VnTransform implements TextRule {
    @Override
    public String apply(String text) {
        return text.replaceAll("[^0-9]", "");
    }
}
