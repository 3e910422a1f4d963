/*
 * Interface pairing a coroutine context (c) with a value sink (d).
 */
package c8;

import kotlin.coroutines.CoroutineContext;

public interface d_2<T> {
    CoroutineContext c();

    void d(Object value);
}
