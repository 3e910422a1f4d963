/*
 * Checked exception for the app's error paths, defaulting to a restart message.
 */
package app.util;

public class AppException extends Exception {
    public AppException() {
        super("An error ocurred, please restart the app.");
    }

    public AppException(String str) {
        super(str);
    }
}
