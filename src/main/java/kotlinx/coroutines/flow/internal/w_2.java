package kotlinx.coroutines.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.InternalCoroutinesApi;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@InternalCoroutinesApi
public final class w_2<T> implements FlowCollector<T> {
    @NotNull
    private final SendChannel<T> a;

    public w_2(@NotNull SendChannel<? super T> sendChannel) {
        // Unchecked cast holds for sending: a channel that accepts a supertype of T accepts any T.
        this.a = (SendChannel<T>) sendChannel;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    @Nullable
    public Object emit(T value, @NotNull Continuation<? super Unit> continuation) {
        // Suspension is passed through unchanged; any other result of send is replaced by Unit.
        Object result = this.a.send(value, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
