/*
 * Generic success-or-error callback; BkashRepository calls it from its worker threads.
 */
package com.selvazo.bkashpgw.callback;

public interface ApiCallback<T> {
    void onSuccess(T response);
    void onError(String errorMessage);
}
