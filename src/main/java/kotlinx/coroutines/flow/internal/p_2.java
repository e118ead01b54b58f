package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.InternalCoroutinesApi;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

@InternalCoroutinesApi
public interface p_2<T> extends Flow<T> {

    final class a_2 {
        // Calls fuse, replacing the arguments whose bit is set in the mask by their defaults.
        public static Flow a(p_2 flow, CoroutineContext context, int capacity,
                BufferOverflow onBufferOverflow, int mask, Object handler) {
            // A non-null handler is rejected, as the message says: super calls with default
            // arguments are unsupported.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Mask bits: 1 resets context to EmptyCoroutineContext, 2 sets capacity to -3, 4 sets
            // overflow to SUSPEND; e.g. mask 6 keeps only the given context.
            return flow.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : capacity,
                    (mask & 4) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
        }
    }

    @NotNull
    Flow<T> fuse(@NotNull CoroutineContext coroutineContext, int capacity, @NotNull BufferOverflow bufferOverflow);
}
