/*
 * Callback that is given a RestCall, its Response wrapper and the typed body.
 */
package xyz.pelvitro.dhttp.helper;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.Response;

public interface SuccessCallback<T> {
    void onSuccess(RestCall call, Response<T> response, T body);
}
