package encoder;

import java.io.IOException;

import y4.f_2;
import y4.g_2;

/**
 * Casts the value to String and passes it to d on the second argument.
 */
final class StringEncoder
        implements f_2 {

    private static final StringEncoder instance;

    private StringEncoder() {
    }

    public static f_2 getInstance() {
        return instance;
    }

    @Override
    public void a(Object o, Object o1) throws IOException {
        ((g_2) o1).d((String) o);
    }

    static {
        instance = new StringEncoder();
    }
}
