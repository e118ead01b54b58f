package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.JvmField;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A context that carries a Throwable next to a wrapped context. All four context operations
 * delegate to the wrapped one, so get and fold never see the Throwable.
 */
public final class l_2 implements CoroutineContext {

    @JvmField
    @NotNull
    public final Throwable a;

    private final CoroutineContext b;

    public l_2(@NotNull Throwable exception, @NotNull CoroutineContext context) {
        this.a = exception;
        this.b = context;
    }

    @Override // kotlin.coroutines.CoroutineContext
    public <R> R fold(R initial, @NotNull Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return this.b.fold(initial, operation);
    }

    @Override // kotlin.coroutines.CoroutineContext
    @Nullable
    public <E extends CoroutineContext.Element> E get(@NotNull CoroutineContext.Key<E> key) {
        return this.b.get(key);
    }

    /**
     * minusKey and plus return the wrapped context's own results, not an l_2, so field a is not
     * carried over.
     */
    @Override // kotlin.coroutines.CoroutineContext
    @NotNull
    public CoroutineContext minusKey(@NotNull CoroutineContext.Key<?> key) {
        return this.b.minusKey(key);
    }

    @Override // kotlin.coroutines.CoroutineContext
    @NotNull
    public CoroutineContext plus(@NotNull CoroutineContext context) {
        return this.b.plus(context);
    }
}
