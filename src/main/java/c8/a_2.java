/*
 * Base class for a coroutine context element whose key is fixed at construction. Subclasses add
 * only their own data, because lookup, folding, key removal and combining with another context all
 * use the standard single-element rules of the Kotlin coroutine library.
 */
package c8;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps the key given at construction. Every other operation is delegated to the static helpers in
 * CoroutineContext.Element.DefaultImpls.
 */
public abstract class a_2 implements CoroutineContext.Element {
    /**
     * The constructor rejects a null key. get returns this element, and minusKey removes it, only
     * when the requested key equals this one.
     */
    private final CoroutineContext.Key<?> key;

    public a_2(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R r, Function2<? super R, ? super CoroutineContext.Element, ? extends R> p) {
        return CoroutineContext.Element.DefaultImpls.fold(this, r, p);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
