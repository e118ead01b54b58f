package kotlinx.coroutines.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

import org.jetbrains.annotations.NotNull;

final class m_2<T> extends ScopeCoroutine<T> {
    public m_2(@NotNull CoroutineContext context, @NotNull Continuation<? super T> continuation) {
        super(context, continuation);
    }

    @Override // kotlinx.coroutines.internal.ScopeCoroutine
    public boolean childCancelled(@NotNull Throwable cause) {
        // ChildCancelledException is absorbed and reports true without calling cancelImpl; any other cause
        // goes to cancelImpl and its result is returned.
        if (!(cause instanceof ChildCancelledException)) {
            return cancelImpl$kotlinx_coroutines_core(cause);
        }
        return true;
    }
}
