package encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Casts the value to String and passes it to add on the second argument.
 */
final class StringEncoder
        implements ValueEncoder {

    private static final StringEncoder instance;

    private StringEncoder() {
    }

    public static ValueEncoder getInstance() {
        return instance;
    }

    @Override
    public void encode(Object value, Object context) throws IOException {
        ((ValueEncoderContext) context).add((String) value);
    }

    static {
        instance = new StringEncoder();
    }
}
