package com.tellaro.api.callback;

import com.tellaro.api.exception.ApiException;
import com.tellaro.api.model.ApiResult;

/**
 * Result of one request, on the UI thread. T is the type the result's data is read as (String
 * gives the data's JSON text). onSuccess gets every parsed result, whatever its error_code;
 * onError gets HTTP, network and parse failures.
 */
public abstract class SimpleCallBack<T> {

    /**
     * Called on the calling thread before the request is sent.
     */
    public void onStart() {
    }

    /**
     * Called after onSuccess or onError, when the request has ended.
     */
    public void onCompleted() {
    }

    public abstract void onSuccess(ApiResult<T> apiResult);

    public abstract void onError(ApiException e);
}
