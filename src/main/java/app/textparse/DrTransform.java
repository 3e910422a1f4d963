package app.textparse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date reformat (DR): the first day/month/year date in the text, e.g. "12/05/2028" or "1-5-28",
 * becomes "2028-05-12", the form the app stores dates in. Text without a valid date gives "".
 */
public class DrTransform implements TextRule {
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})\\s*[/\\-]\\s*(\\d{1,2})\\s*[/\\-]\\s*(\\d{4}|\\d{2})");

    @Override
    public String apply(String text) {
        Matcher m = DATE.matcher(text);
        return m.find() ? format(m.group(1), m.group(2), m.group(3), "d M yyyy") : "";
    }

    /**
     * Day, month (in the pattern's form) and a 2- or 4-digit year as yyyy-MM-dd; "" when they make
     * no real date.
     */
    static String format(String day, String month, String year, String pattern) {
        if (year.length() == 2) {
            year = "20" + year;
        }
        SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(in.parse(day + " " + month + " " + year));
        } catch (ParseException e) {
            return "";
        }
    }
}
