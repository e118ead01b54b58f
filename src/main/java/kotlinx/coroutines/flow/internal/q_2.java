package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton continuation with an empty context; resumeWith ignores every result, so resuming it
 * does nothing and never throws.
 */
final class q_2 implements Continuation<Object> {
    @NotNull
    public static final q_2 a = new q_2();

    @NotNull
    private static final CoroutineContext b = EmptyCoroutineContext.INSTANCE;

    private q_2() {
    }

    @Override // kotlin.coroutines.Continuation
    @NotNull
    public CoroutineContext getContext() {
        return b;
    }

    @Override // kotlin.coroutines.Continuation
    public void resumeWith(@NotNull Object result) {
    }
}
