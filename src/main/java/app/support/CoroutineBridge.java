/*
 * Lets Java code run a function that receives a Kotlin coroutine Continuation, blocking the
 * calling thread until the coroutine completes.
 */
package app.support;

import java.util.function.Function;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public final class CoroutineBridge {
    /**
     * Any exception, including interruption or one thrown by the block, becomes null, so a failure
     * looks the same as a null result.
     */
    public static <T> T runBlockingOrNull(Function<Continuation<T>, T> block) {
        try {
            return runBlocking(block::apply);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T runBlocking(Function<Continuation<T>, T> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            return block.apply((Continuation<T>) continuation);
        });
    }
}
