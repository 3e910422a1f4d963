package app.textparse;

import java.util.regex.Pattern;

/**
 * An address line of a QLD licence: only a trailing "QLD" and QLD postcode (4xxx, 9xxx) are cut.
 */
public class QldAddressLineExtractor extends AddressLineExtractor {
    private static final Pattern QLD_POSTCODE = Pattern.compile("\\s*\\bQLD\\b\\s*[49]\\d{3}\\s*$");

    @Override
    protected Pattern statePostcode() {
        return QLD_POSTCODE;
    }
}
