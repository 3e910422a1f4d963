/*
 * Serializable singleton empty context. Folding returns the initial accumulator without calling
 * the operation, every lookup yields null, removing a key returns this same instance, and the hash
 * is always zero.
 */
package c8;

import java.io.Serializable;

import k8.p_2;

public final class g_2 implements f_2, Serializable {
    public static final g_2 e = new g_2();

    private g_2() {
    }

    @Override
    public <R> R fold(R r, p_2<? super R, ? super f_2.b_2, ? extends R> operation) {
        l8.g_2.e(operation, "operation");
        return r;
    }

    @Override
    public <E extends f_2.b_2> E get(f_2.c_2<E> key) {
        l8.g_2.e(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public f_2 minusKey(f_2.c_2<?> key) {
        l8.g_2.e(key, "key");
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
