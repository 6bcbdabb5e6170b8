package cn.alletia.nga.shell.callback;

/**
 * Receives the result or the failure of an asynchronous operation.
 */
public interface Callback<T> {
    void onSuccess(T response);

    void onFailure(int code, String message);
}
