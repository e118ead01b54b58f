package kotlinx.coroutines.flow.internal;

import kotlin.PublishedApi;
import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;

public final class o_2 {

    /**
     * The message treats a negative index as int overflow; e.g. Integer.MAX_VALUE + 1 wraps to
     * MIN_VALUE and throws.
     */
    @PublishedApi
    public static final int a(int index) {
        if (index >= 0) {
            return index;
        }
        throw new ArithmeticException("Index overflow has happened");
    }

    /**
     * Rethrows unless abortFlowException.owner is this very collector, compared by identity rather
     * than equals.
     */
    public static final void b(@NotNull AbortFlowException abortFlowException, @NotNull FlowCollector<?> flowCollector) {
        if (abortFlowException.owner != flowCollector) {
            throw abortFlowException;
        }
    }
}
