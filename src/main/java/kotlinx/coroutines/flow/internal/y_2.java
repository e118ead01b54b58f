package kotlinx.coroutines.flow.internal;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.SharedFlowImpl;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;

final class y_2 extends SharedFlowImpl<Integer> implements StateFlow<Integer> {
    public y_2(int initialValue) {
        super(1, Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST);
        r(initialValue);
    }

    @Override // kotlinx.coroutines.flow.StateFlow
    @NotNull
    public Integer getValue() {
        Integer valueOf;
        synchronized (this) {
            valueOf = Integer.valueOf(((Number) S()).intValue());
        }
        return valueOf;
    }

    /**
     * Computing from S() and calling r() happen under one lock, so concurrent h0 calls never
     * interleave between the two; returns r()'s result.
     */
    public final boolean h0(int delta) {
        boolean result;
        synchronized (this) {
            result = r(((Number) S()).intValue() + delta);
        }
        return result;
    }
}
