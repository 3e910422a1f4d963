package app.textparse;

/**
 * All whitespace removed (WS), so OCR spacing does not matter.
 */
public class WsTransform implements TextRule {
    @Override
    public String apply(String text) {
        return text.replaceAll("\\s+", "");
    }
}
