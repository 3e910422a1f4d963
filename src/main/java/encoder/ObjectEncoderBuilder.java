/*
 * Collects per-type encoders in two maps, one for object encoders and one for value encoders, plus
 * a fallback for types with neither and a null-handling flag. Registering a type in one map
 * removes it from the other, so each type has at most one kind of encoder. The constructor
 * pre-registers value encoders for String, Boolean and Date. createEncoder returns an encoder
 * whose calls each build a new e_2 context from the builder's fields as they are at that moment.
 */
package encoder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoder.e_2;

import y4.f_2;
import y4.g_2;

public final class ObjectEncoderBuilder implements z4.b_2<ObjectEncoderBuilder> {

    /**
     * Shared static instances are used as the defaults in every builder.
     */
    private static final y4.d_2<Object> unknownTypeEncoder;
    private static final f_2<String> stringEncoder;
    private static final f_2<Boolean> booleanEncoder;
    private static final DateEncoder dateEncoder;

    public ObjectEncoderBuilder() {
        objectEncoders = new HashMap<>();
        valueEncoders = new HashMap<>();
        // The default fallback is the UnknownTypeEncoder singleton, which throws for any object it
        // is given.
        fallbackEncoder = unknownTypeEncoder;
        ignoreNulls = false;
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    public y4.a_2 createEncoder() {
        return new y4.a_2() {

            @Override
            public String a(Object obj) {
                // An IOException while writing is swallowed, and whatever was written up to that
                // point is returned.
                StringWriter stringwriter = new StringWriter();
                try {
                    b(obj, stringwriter);
                } catch (IOException ioexception) {
                }
                return stringwriter.toString();
            }

            @Override
            public void b(Object obj, Writer writer)
                    throws IOException {
                // fallbackEncoder and ignoreNulls are read on each call, so setIgnoreNulls after
                // createEncoder still changes later encodes.
                e_2 context = new e_2(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNulls);
                context.i(obj, false);
                context.r();
            }
        };
    }

    public ObjectEncoderBuilder configure(z4.a_2 configurator) {
        // The builder is handed to the configurator so it can register encoders, and then returned
        // for chaining.
        configurator.a(this);
        return this;
    }

    public ObjectEncoderBuilder setIgnoreNulls(boolean flag) {
        ignoreNulls = flag;
        return this;
    }

    @Override
    public <T> ObjectEncoderBuilder a(Class<T> type, y4.d_2<? super T> encoder) {
        objectEncoders.put(type, encoder);
        // Example: registering an object encoder for String drops the pre-registered String value
        // encoder.
        valueEncoders.remove(type);
        return this;
    }

    public <T> ObjectEncoderBuilder registerValueEncoder(Class<T> type, f_2<? super T> encoder) {
        valueEncoders.put(type, encoder);
        objectEncoders.remove(type);
        return this;
    }

    static {
        unknownTypeEncoder = UnknownTypeEncoder.getInstance();
        stringEncoder = StringEncoder.getInstance();
        booleanEncoder = BooleanEncoder.getInstance();
        dateEncoder = new DateEncoder();
    }

    private final Map<Class<?>, y4.d_2<?>> objectEncoders;
    private final Map<Class<?>, f_2<?>> valueEncoders;
    private y4.d_2<Object> fallbackEncoder;
    private boolean ignoreNulls;

    private static final class DateEncoder
            implements f_2 {

        @Override
        public void a(Object obj, Object obj1)
                throws IOException {
            encodeDate((Date) obj, (g_2) obj1);
        }

        public void encodeDate(Date date, g_2 context)
                throws IOException {
            // The pattern gives millisecond precision in UTC followed by a literal Z, and the US
            // locale keeps the digits ASCII.
            context.d(dateFormat.format(date));
        }

        private static final DateFormat dateFormat;

        static {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private DateEncoder() {
        }

    }

}
