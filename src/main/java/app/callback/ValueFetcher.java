/*
 * Declares fetching a typed value through a supplied Provider callback.
 */
package app.callback;

import annotation.Internal;

@Internal
public interface ValueFetcher {

    interface Provider<T> {
        T provide();
    }

    <T> T fetch(final Provider<T> valueProvider);
}
