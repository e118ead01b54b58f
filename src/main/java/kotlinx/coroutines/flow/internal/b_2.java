package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;

/**
 * Shared empty array of continuations, so callers need not allocate a new one each time.
 */
public final class b_2 {
    @JvmField
    @NotNull
    public static final Continuation<Unit>[] a = new Continuation[0];
}
