package dialogs;

/**
 * Clean-up of scanned text before it is checked: a scanned VIN or code keeps only its letters and
 * digits, in upper case ("jtd br3-fe10" gives "JTDBR3FE10").
 */
public class TextFormatter {

    public static String format(String text) {
        if (text == null)
            return null;
        return text.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }
}
