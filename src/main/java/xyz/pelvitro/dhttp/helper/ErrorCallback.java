/*
 * Callback that is given an exception together with the generic RestCall it concerns.
 */
package xyz.pelvitro.dhttp.helper;

import xyz.pelvitro.dhttp.RestCall;

public interface ErrorCallback<T> {
    void onError(Exception e, RestCall<T> call);
}
