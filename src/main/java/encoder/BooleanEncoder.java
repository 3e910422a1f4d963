package encoder;

import java.io.IOException;

import y4.f_2;
import y4.g_2;

/**
 * Casts the value to Boolean and passes it to e on the second argument.
 */
final class BooleanEncoder implements f_2{

    private static final BooleanEncoder instance;

    private BooleanEncoder() {
    }

    public static f_2 getInstance() {
        return instance;
    }

    @Override
    public void a(Object o, Object o1) throws IOException {
        ((g_2) o1).e((Boolean) o);
    }

    static {
        instance = new BooleanEncoder();
    }
}
