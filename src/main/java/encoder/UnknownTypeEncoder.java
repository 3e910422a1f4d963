/*
 * A single shared fallback whose encode always throws an EncodingException that names the
 * canonical class name of the value.
 */
package encoder;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Throws for an object that has no registered encoder.
 */
final class UnknownTypeEncoder implements ObjectEncoder {
    private static final UnknownTypeEncoder instance;

    private UnknownTypeEncoder() {
    }

    public static ObjectEncoder getInstance() {
        return instance;
    }

    @Override
    public void encode(Object value, Object context) {
        // A null value throws NullPointerException from getClass instead, and a class with no
        // canonical name produces the text "null".
        throw new EncodingException((new StringBuilder()).append("Couldn't find encoder for type ").append(value.getClass().getCanonicalName()).toString());
    }

    static {
        instance = new UnknownTypeEncoder();
    }
}
