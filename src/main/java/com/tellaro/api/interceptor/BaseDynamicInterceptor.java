package com.tellaro.api.interceptor;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds parameters worked out per request (timestamp, access token, sign) to each request. The
 * request's parameters go to dynamic() sorted by name: the query of a GET, the fields of a form
 * POST, the top-level fields of a JSON POST (values as text). What dynamic() adds or changes is
 * written back to the same place; other bodies pass unchanged.
 */
public abstract class BaseDynamicInterceptor<R extends BaseDynamicInterceptor<R>> implements Interceptor {

    private HttpUrl httpUrl;
    private boolean isSign = false;
    private boolean timeStamp = false;
    private boolean accessToken = false;

    /**
     * The url of the request being handled, as it was before dynamic() ran.
     */
    public HttpUrl getHttpUrl() {
        return httpUrl;
    }

    public boolean isSign() {
        return isSign;
    }

    @SuppressWarnings("unchecked")
    public R sign(boolean sign) {
        isSign = sign;
        return (R) this;
    }

    public boolean isTimeStamp() {
        return timeStamp;
    }

    @SuppressWarnings("unchecked")
    public R timeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
        return (R) this;
    }

    public boolean isAccessToken() {
        return accessToken;
    }

    @SuppressWarnings("unchecked")
    public R accessToken(boolean accessToken) {
        this.accessToken = accessToken;
        return (R) this;
    }

    /**
     * @return the parameters to send: those given, with any added or changed
     */
    public abstract TreeMap<String, String> dynamic(TreeMap<String, String> dynamicMap);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        if (request.method().equalsIgnoreCase("GET")) {
            HttpUrl url = request.url();
            TreeMap<String, String> params = new TreeMap<>();
            for (String name : url.queryParameterNames()) {
                params.put(name, url.queryParameter(name));
            }
            HttpUrl.Builder newUrl = url.newBuilder();
            for (Map.Entry<String, String> entry : changed(url, params).entrySet()) {
                newUrl.setQueryParameter(entry.getKey(), entry.getValue());
            }
            request = request.newBuilder().url(newUrl.build()).build();
        } else if (body instanceof FormBody) {
            FormBody form = (FormBody) body;
            TreeMap<String, String> params = new TreeMap<>();
            for (int i = 0; i < form.size(); i++) {
                params.put(form.name(i), form.value(i));
            }
            TreeMap<String, String> changed = changed(request.url(), params);
            FormBody.Builder newForm = new FormBody.Builder();
            for (int i = 0; i < form.size(); i++) {
                String value = changed.remove(form.name(i));
                newForm.add(form.name(i), value != null ? value : form.value(i));
            }
            for (Map.Entry<String, String> entry : changed.entrySet()) {
                newForm.add(entry.getKey(), entry.getValue());
            }
            request = request.newBuilder().post(newForm.build()).build();
        } else if (body != null && body.contentType() != null && body.contentType().subtype().contains("json")) {
            MediaType contentType = body.contentType();
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            try {
                JSONObject json = new JSONObject(buffer.readUtf8());
                TreeMap<String, String> params = new TreeMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key).toString());
                }
                for (Map.Entry<String, String> entry : changed(request.url(), params).entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                request = request.newBuilder().method(request.method(), RequestBody.create(contentType, json.toString())).build();
            } catch (JSONException e) {
                // not a JSON object: sent as it is
            }
        }
        return chain.proceed(request);
    }

    /**
     * Runs dynamic() for one request and returns the entries it added or changed.
     */
    private synchronized TreeMap<String, String> changed(HttpUrl url, TreeMap<String, String> params) {
        httpUrl = url;
        TreeMap<String, String> result = dynamic(new TreeMap<>(params));
        TreeMap<String, String> changed = new TreeMap<>();
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (!Objects.equals(params.get(entry.getKey()), entry.getValue())) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }
}
