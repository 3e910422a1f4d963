package app.textparse;

import java.util.regex.Pattern;

/**
 * A QLD postcode: the last four-digit number starting with 4 or 9.
 */
public class QldPostcodeExtractor extends PostcodeExtractor {
    private static final Pattern QLD_POSTCODE = Pattern.compile("\\b([49]\\d{3})\\b");

    @Override
    protected Pattern postcode() {
        return QLD_POSTCODE;
    }
}
