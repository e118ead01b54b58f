/*
 * Generic one-method callback that receives a single value of type T.
 */
package callback;

public interface ResultCallback<T> {
    void onResult(T data);
}
