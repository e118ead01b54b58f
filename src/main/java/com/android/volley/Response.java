/*
 * Carries the outcome of one request: either a result with its cache entry, or a VolleyError. The
 * private constructors keep these apart, so isSuccess only checks that error is null, and
 * intermediate is a mutable flag that starts false.
 */
package com.android.volley;

public class Response<T> {
    public final T result;
    public final a_2.a_3 cacheEntry;
    public final VolleyError error;

    public boolean intermediate = false;

    public static <T> Response<T> success(T result, a_2.a_3 cacheEntry) {
        return new Response(result, cacheEntry);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response(error);
    }

    private Response(T result, a_2.a_3 cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public interface ErrorListener {
        void c(VolleyError error);
    }
    public interface Listener<T> {
        void onResponse(T response);
    }
}
