package app.textparse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date with the month as a name reformat (DMMR, also DMMMR): "12 MAY 2028", "12-May-28" or
 * "12MAY2028" becomes "2028-05-12". Text without a valid date gives "".
 */
public class DmmrTransform implements TextRule {
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[\\s\\-]*([A-Za-z]{3})[A-Za-z]*\\.?[\\s\\-]*(\\d{4}|\\d{2})");

    @Override
    public String apply(String text) {
        Matcher m = DATE.matcher(text);
        return m.find() ? DrTransform.format(m.group(1), m.group(2), m.group(3), "d MMM yyyy") : "";
    }
}
