/*
 * Turns a Kotlin continuation into its intercepted form when it is a ContinuationImpl, and
 * otherwise hands it back unchanged.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class InterceptedKt {
    // Returns the intercepted continuation when one is available, otherwise the continuation itself.
    public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Continuation<? super T> result = continuation;
        // A null argument fails here with an exception.
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl continuationImpl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;

        if (continuationImpl != null) {
            result = continuationImpl.intercepted();

            if (result == null) {
                result = continuation;
            }
        }

        // The generic cast is unchecked and erased, so it cannot fail at runtime.
        return (Continuation<T>) result;
    }
}
