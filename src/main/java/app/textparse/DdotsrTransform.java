package app.textparse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date with dots reformat (DDOTSR): "12.05.2028" becomes "2028-05-12". Text without a valid date
 * gives "".
 */
public class DdotsrTransform implements TextRule {
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})\\s*\\.\\s*(\\d{1,2})\\s*\\.\\s*(\\d{4}|\\d{2})");

    @Override
    public String apply(String text) {
        Matcher m = DATE.matcher(text);
        return m.find() ? DrTransform.format(m.group(1), m.group(2), m.group(3), "d M yyyy") : "";
    }
}
