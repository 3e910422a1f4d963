/*
 * Carries an exception message together with an integer code; both constructors pass the message
 * through checkNotEmpty, which rejects an empty message before the superclass receives it.
 */
package app.exception;

import com.google.android.gms.common.internal.Preconditions;

public class CodedException extends Exception {

    private final int code;

    public CodedException(String message, int code) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
        this.code = code;
    }

    public CodedException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
