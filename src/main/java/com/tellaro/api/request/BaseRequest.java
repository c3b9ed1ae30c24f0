/*
 * Carries one request from a callback to its result. execute reads the result type from the
 * callback's class and calls onStart. Then, on an IO thread, it resolves the url, lets the
 * subclass build the OkHttp request, runs it on EasyHttp's shared client and parses the body into
 * an ApiResult. The result or an ApiException is delivered on the Android main thread, followed by
 * onCompleted. Subclasses supply buildRequest, and the fluent setter returns R.
 */
package com.tellaro.api.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellaro.api.EasyHttp;
import com.tellaro.api.callback.SimpleCallBack;
import com.tellaro.api.exception.ApiException;
import com.tellaro.api.model.ApiResult;
import com.tellaro.api.utils.HttpLog;
import com.tellaro.api.utils.HttpUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request: sent through EasyHttp's client on an IO thread, its reply read as an ApiResult and
 * handed to the callback on the UI thread.
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    /**
     * Either a full http(s) url or a path to put after a base URL.
     */
    protected final String url;
    /**
     * Null means EasyHttp's base URL is used.
     */
    protected String baseUrl;

    BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return (R) this;
    }

    /**
     * @param httpUrl where the request goes
     */
    protected abstract Request buildRequest(HttpUrl httpUrl);

    /**
     * A url with a scheme is used as it is; a path is put after the base URL (this request's, else
     * EasyHttp's).
     */
    HttpUrl httpUrl() {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return HttpUrl.get(url);
        }
        String base = baseUrl != null ? baseUrl : EasyHttp.getBaseUrl();
        if (base.endsWith("/") && url.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return HttpUrl.get(base + url);
    }

    /**
     * Disposing the result cancels the call and drops its callbacks.
     */
    public <T> Disposable execute(final SimpleCallBack<T> callBack) {
        // Worked out on the calling thread, before anything is sent, from the callback's class
        // alone.
        final Type dataType = dataType(callBack);
        callBack.onStart();
        return Observable.create(new ObservableOnSubscribe<ApiResult<T>>() {
            @Override
            public void subscribe(ObservableEmitter<ApiResult<T>> emitter) {
                try {
                    // The url and request are built on the IO thread at subscription time; the
                    // client is fetched per call, so it reflects EasyHttp settings changed before
                    // this point.
                    final Call call = EasyHttp.getOkHttpClient().newCall(buildRequest(httpUrl()));
                    // Disposing the subscription cancels the HTTP call, which makes a blocked
                    // execute throw an IOException.
                    emitter.setCancellable(new Cancellable() {
                        @Override
                        public void cancel() {
                            call.cancel();
                        }
                    });
                    ApiResult<T> result;
                    // try-with-resources closes the response, also when a non-2xx status is turned
                    // into an exception.
                    try (Response response = call.execute()) {
                        if (!response.isSuccessful()) {
                            throw new ApiException(response.code(), response.message());
                        }
                        result = parse(response.body().string(), dataType);
                    }
                    emitter.onNext(result);
                    emitter.onComplete();
                } catch (IOException e) {
                    // tryOnError drops the error when the emitter is already disposed, so a
                    // cancelled call reaches neither the callback nor RxJava's global error
                    // handler.
                    emitter.tryOnError(new ApiException(ApiException.NETWORK_ERROR, e.toString()));
                } catch (Throwable e) {
                    // ApiExceptions thrown above pass through unchanged; anything else becomes
                    // PARSE_ERROR in the error consumer.
                    emitter.tryOnError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ApiResult<T>>() {
                    @Override
                    public void accept(ApiResult<T> result) {
                        callBack.onSuccess(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        HttpLog.e(url + " failed: " + e);
                        callBack.onError(e instanceof ApiException ? (ApiException) e
                                : new ApiException(ApiException.PARSE_ERROR, e.toString()));
                        // The completion Action does not run after an error, so onCompleted is
                        // called here.
                        callBack.onCompleted();
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        callBack.onCompleted();
                    }
                });
    }

    /**
     * Reads error_code, message, data and debug_info; data as the JSON text when T is String.
     * A {"safejson": text} reply is opened first.
     */
    static <T> ApiResult<T> parse(String body, Type dataType) throws ApiException {
        JsonObject json;
        try {
            // A body that is not JSON or is not an object, such as an array, fails here and
            // becomes PARSE_ERROR with the body in the message.
            json = JsonParser.parseString(HttpUtil.openSafeJson(body)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiException(ApiException.PARSE_ERROR, "not a result: " + body);
        }
        ApiResult<T> result = new ApiResult<>();
        // A reply without error_code counts as failed.
        result.setError_code(json.has("error_code") ? json.get("error_code").getAsInt() : -1);
        if (json.has("message") && !json.get("message").isJsonNull()) {
            result.setMessage(json.get("message").getAsString());
        }
        if (json.has("debug_info") && !json.get("debug_info").isJsonNull()) {
            result.setDebug_info(json.get("debug_info").getAsString());
        }
        JsonElement data = json.get("data");
        if (data != null && !data.isJsonNull()) {
            Object value;
            if (dataType == String.class) {
                // Example: data "ok" yields ok, and data {"id":1} yields the text {"id":1}.
                value = data.isJsonPrimitive() ? data.getAsString() : data.toString();
            } else {
                value = new Gson().fromJson(data, dataType);
            }
            @SuppressWarnings("unchecked")
            T typed = (T) value;
            result.setData(typed);
        }
        return result;
    }

    /**
     * The T that the callback's class gives SimpleCallBack<T>; String when it gives none.
     */
    static Type dataType(SimpleCallBack<?> callBack) {
        // Stops before SimpleCallBack and takes the first type argument of the nearest
        // parameterized superclass: an anonymous new SimpleCallBack<User>(){} gives User, and one
        // extending ProgressDialogCallBack<List<User>> gives List<User>. A bare type variable such
        // as T is skipped.
        for (Class<?> c = callBack.getClass(); c != null && c != SimpleCallBack.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (arg instanceof Class || arg instanceof ParameterizedType) {
                    return arg;
                }
            }
        }
        return String.class;
    }
}
