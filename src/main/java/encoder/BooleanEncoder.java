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
    public void encode(Object o, Object o1) throws IOException {
        ((ValueEncoderContext) o1).add((Boolean) o);
    }

    static {
        instance = new BooleanEncoder();
    }
}
