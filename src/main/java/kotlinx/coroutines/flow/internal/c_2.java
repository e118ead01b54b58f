package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses define both operations per flow F; b must never return null.
 */
public abstract class c_2<F> {
    public abstract boolean a(F flow);

    @NotNull
    public abstract Continuation<Unit>[] b(F flow);
}
