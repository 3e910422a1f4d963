/*
 * Key for a subtype of elements stored under a base key, in the manner of a polymorphic coroutine
 * context key. It pairs the root base key with a cast function for narrowing elements.
 */
package c8;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class b_2<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    /**
     * Applied by b to narrow a matching element to E.
     */
    private final Function1<CoroutineContext.Element, E> e;
    private final CoroutineContext.Key<?> f;

    public b_2(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.e = (Function1<CoroutineContext.Element, E>) (Function1) safeCast;
        // Chains collapse to the root key. For a key built on a key that was itself built on K, f
        // is K, so a(K) is true but a(middle key) is false.
        this.f = baseKey instanceof b_2 ? ((b_2) baseKey).f : baseKey;
    }

    public final boolean a(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || this.f == key;
    }

    public final E b(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (E) this.e.invoke(element);
    }
}
