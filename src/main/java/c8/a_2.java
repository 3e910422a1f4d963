package c8;

import k8.p_2;

/**
 * Keeps the key given at construction. Every other operation is delegated to the static helpers in
 * f_2.b_2.a_2.
 */
public abstract class a_2 implements f_2.b_2 {
    private final f_2.c_2<?> key;

    public a_2(f_2.c_2<?> key) {
        l8.g_2.e(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R r, p_2<? super R, ? super f_2.b_2, ? extends R> p) {
        return f_2.b_2.a_2.a(this, r, p);
    }

    @Override
    public <E extends f_2.b_2> E get(f_2.c_2<E> key) {
        return f_2.b_2.a_2.b(this, key);
    }

    @Override
    public f_2.c_2<?> getKey() {
        return this.key;
    }

    @Override
    public f_2 minusKey(f_2.c_2<?> key) {
        return f_2.b_2.a_2.c(this, key);
    }

    public f_2 plus(f_2 context) {
        return f_2.b_2.a_2.d(this, context);
    }
}
