package com.tellaro.api.interceptor;

import com.tellaro.api.utils.HttpUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads each reply's body (a safejson reply opened) and, when isResponseExpired says so, hands the
 * request to responseExpired, whose reply replaces this one unless it is null.
 */
public abstract class BaseExpiredInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        String raw = body.string();
        response = response.newBuilder().body(ResponseBody.create(body.contentType(), raw)).build();
        String bodyString = HttpUtil.openSafeJson(raw);
        if (isResponseExpired(response, bodyString)) {
            Response renewed = responseExpired(chain, bodyString);
            if (renewed != null) {
                return renewed;
            }
        }
        return response;
    }

    /**
     * Whether the reply says the request's token, timestamp or sign is no longer good.
     */
    public abstract boolean isResponseExpired(Response response, String bodyString);

    /**
     * @return the reply to use instead, or null to keep the one received
     */
    public abstract Response responseExpired(Interceptor.Chain chain, String bodyString);

    /**
     * For subclasses that carry a token in a header: the new value of that header.
     */
    public abstract void refreshHeaders(String tokenKey, String tokenValue);
}
