package encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Casts the value to Boolean and passes it to add on the second argument.
 */
final class BooleanEncoder implements ValueEncoder{

    private static final BooleanEncoder instance;

    private BooleanEncoder() {
    }

    public static ValueEncoder getInstance() {
        return instance;
    }

    @Override
    public void encode(Object value, Object context) throws IOException {
        ((ValueEncoderContext) context).add((Boolean) value);
    }

    static {
        instance = new BooleanEncoder();
    }
}
