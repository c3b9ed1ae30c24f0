/*
 * Builds a body-less GET to the url BaseRequest resolves; sending and parsing stay in BaseRequest.
 */
package com.tellaro.api.request;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request buildRequest(HttpUrl httpUrl) {
        return new Request.Builder().url(httpUrl).get().build();
    }
}
