package kotlinx.coroutines.flow.internal;

import kotlin.jvm.JvmField;
import kotlinx.coroutines.internal.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Shared marker Symbols, one static instance each, named NULL, UNINITIALIZED and DONE.
 */
public final class s_2 {
    @JvmField
    @NotNull
    public static final Symbol a = new Symbol("NULL");
    @JvmField
    @NotNull
    public static final Symbol b = new Symbol("UNINITIALIZED");
    @JvmField
    @NotNull
    public static final Symbol c = new Symbol("DONE");
}
