package c8;

import k8.l_2;

public abstract class b_2<B extends f_2.b_2, E extends B> implements f_2.c_2<E> {
    private final l_2<f_2.b_2, E> e;
    private final f_2.c_2<?> f;

    public b_2(f_2.c_2<B> baseKey, l_2<? super f_2.b_2, ? extends E> safeCast) {
        l8.g_2.e(baseKey, "baseKey");
        l8.g_2.e(safeCast, "safeCast");
        // Unchecked cast. A wrong element type surfaces only when b() runs.
        this.e = (l_2<f_2.b_2, E>) (l_2) safeCast;
        // Stores the root key of a nested chain. A key built on B1, which is built on K, stores K,
        // so a() matches either this key or K.
        this.f = baseKey instanceof b_2 ? ((b_2) baseKey).f : baseKey;
    }

    public final boolean a(f_2.c_2<?> key) {
        l8.g_2.e(key, "key");
        return key == this || this.f == key;
    }

    public final E b(f_2.b_2 element) {
        l8.g_2.e(element, "element");
        return (E) this.e.c(element);
    }
}
