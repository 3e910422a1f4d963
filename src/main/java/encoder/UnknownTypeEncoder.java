package encoder;

/**
 * Throws for an object that has no registered encoder.
 */
final class UnknownTypeEncoder implements y4.d_2 {
    /**
     * One shared instance; the encoder keeps no state.
     */
    private static final UnknownTypeEncoder instance;

    private UnknownTypeEncoder() {
    }

    public static y4.d_2 getInstance() {
        return instance;
    }

    @Override
    public void a(Object o, Object o1) {
        // Always throws, naming the value's canonical class; the second argument is never used.
        throw new y4.b_2((new StringBuilder()).append("Couldn't find encoder for type ").append(o.getClass().getCanonicalName()).toString());
    }

    static {
        instance = new UnknownTypeEncoder();
    }
}
