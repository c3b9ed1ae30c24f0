package com.tellaro.api;

import com.tellaro.api.request.GetRequest;
import com.tellaro.api.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Entry point of the network layer: holds the one OkHttpClient (timeouts and interceptors, set up
 * by SDKInitConfig) and the default base URL, and starts GET and POST requests.
 */
public final class EasyHttp {

    private static final long DEFAULT_TIMEOUT = 30000;

    private static EasyHttp instance;

    private final OkHttpClient.Builder okHttpClientBuilder;
    private OkHttpClient okHttpClient;
    private String baseUrl;

    private EasyHttp() {
        okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public static synchronized EasyHttp getInstance() {
        if (instance == null) {
            instance = new EasyHttp();
        }
        return instance;
    }

    /**
     * Used by requests whose url is a path and that set no base URL of their own.
     */
    public EasyHttp setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public static String getBaseUrl() {
        return getInstance().baseUrl;
    }

    public synchronized EasyHttp setConnectTimeout(long milliseconds) {
        okHttpClientBuilder.connectTimeout(milliseconds, TimeUnit.MILLISECONDS);
        okHttpClient = null;
        return this;
    }

    public synchronized EasyHttp setReadTimeout(long milliseconds) {
        okHttpClientBuilder.readTimeout(milliseconds, TimeUnit.MILLISECONDS);
        okHttpClient = null;
        return this;
    }

    /**
     * Interceptors run in the order they are added.
     */
    public synchronized EasyHttp addInterceptor(Interceptor interceptor) {
        okHttpClientBuilder.addInterceptor(interceptor);
        okHttpClient = null;
        return this;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        EasyHttp http = getInstance();
        if (http.okHttpClient == null) {
            http.okHttpClient = http.okHttpClientBuilder.build();
        }
        return http.okHttpClient;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
