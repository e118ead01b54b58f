/*
 * Enumerates three constants, SOURCE, BINARY and RUNTIME; their ordinals follow this order.
 */
package retention;

public enum RetentionKind {
    SOURCE,
    BINARY,
    RUNTIME
}
