package app.fetch;

/**
 * The outcome of one Fetcher.fetch, handed to FetchCallback.onFetched; its type T is the fetched
 * value's type. No code reads from it yet.
 */
public final class FetchResult<T> {
}
