/*
 * Detects API replies whose JSON error_code marks a token, sign or timestamp problem, and for some
 * of those codes re-sends the request in a changed form. Both overrides parse the body through
 * parseApiResult. responseExpired handles three codes. A login-on-another-device reply is re-sent
 * unchanged and its response rewritten. A timestamp reply stores the server time in TokenManager,
 * then re-sends with timestamp and sign replaced. A sign reply re-sends with only the sign
 * recomputed. Parameters come from the form body or, for a body-less GET, from the URL query, and
 * the rebuilt request goes out as a GET query or a POST form.
 */
package com.tellaro.buddhas.api;

import android.text.TextUtils;

import com.tellaro.api.ConstsHttp;
import com.tellaro.api.TokenManager;
import com.tellaro.api.interceptor.BaseExpiredInterceptor;
import com.tellaro.api.model.ApiResult;
import com.tellaro.api.utils.HttpLog;
import com.tellaro.common.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpTokenInterceptor extends BaseExpiredInterceptor {

    protected static final String TAG = "HttpTokenInterceptor ";

    ApiResult apiResult = null;

    public HttpTokenInterceptor() {
    }

    /**
     * Returns null for an empty body or text that is not a JSON object. Otherwise it returns an
     * ApiResult holding whichever of the four keys are present, with error_code left at -1 when
     * the key is missing.
     */
    private ApiResult parseApiResult(String bodyString) {
        ApiResult apiResult = new ApiResult<>();
        apiResult.setError_code(-1);
        if (TextUtils.isEmpty(bodyString)) {
            return null;
        }
        try {
            JSONObject jsonResult = new JSONObject(bodyString);
            if (jsonResult.has("error_code")) {
                apiResult.setError_code(jsonResult.getInt("error_code"));
            }
            if (jsonResult.has("message")) {
                apiResult.setMessage(jsonResult.getString("message"));
            }
            if (jsonResult.has("data")) {
                apiResult.setData(jsonResult.getString("data"));
            }
            if (jsonResult.has("debug_info")) {
                apiResult.setDebug_info(jsonResult.getString("debug_info"));
            }
            return apiResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isResponseExpired(Response response, String bodyString) {
        ApiResult apiResult = parseApiResult(bodyString);
        if (apiResult != null) {
            if (apiResult.getError_code() == ConstsHttp.Code.Http_Token_Expired || apiResult.getError_code() == ConstsHttp.Code.Http_Token_Invalid ||
                    apiResult.getError_code() == ConstsHttp.Code.Http_Token_Empty || apiResult.getError_code() == ConstsHttp.Code.Http_Login_Other_Devices ||
                    apiResult.getError_code() == ConstsHttp.Code.ERROR_SIGN || apiResult.getError_code() == ConstsHttp.Code.TIMESTAMP_ERROR) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Response responseExpired(Interceptor.Chain chain, String bodyString) {
        ApiResult apiResult = parseApiResult(bodyString);
        LogUtils.outPrintln(TAG+"responseExpired ASD bodyString："+ bodyString);
        if (apiResult == null) {
            LogUtils.outPrintln(TAG+"responseExpired error apiResult：null");
            return null;
        }
        try {
            switch (apiResult.getError_code()) {
                case ConstsHttp.Code.Http_Login_Other_Devices:
                    return processResponseError(chain, chain.request(), apiResult);
                case ConstsHttp.Code.TIMESTAMP_ERROR://时间戳不对
                    // The body is parsed again with Gson so that data is read as a Long server
                    // timestamp. parseApiResult kept it only as a string.
                    Type type = new TypeToken<ApiResult<Long>>(){}.getType();
                    ApiResult<Long> apiResult1 = new Gson().fromJson(bodyString, type);
                    HttpLog.e("uuok.timestapm:" + apiResult1.getData());
                    // This must run before processTimestampError, which reads TokenManager's
                    // timestamp both for the timestamp parameter and, through processSign, for the
                    // new signature.
                    TokenManager.getInstance().setTimestamp(apiResult1.getData());
                    return processTimestampError(chain, chain.request());
                case ConstsHttp.Code.ERROR_SIGN://签名不对
                    return processSignError(chain,chain.request());
            }
            LogUtils.outPrintln(TAG + "responseExpired errorcode："+apiResult.getError_code()+" errorReason："+apiResult.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.outPrintln(TAG + " responseExpired Exception："+e.toString());
        }
        return null;
    }

    /**
     * Re-sends with the accessToken parameter set to the current token held by TokenManager.
     */
    private Response processAccessTokenError(Interceptor.Chain chain, Request request) throws IOException {
        return processError(chain, request, "accessToken", TokenManager.getInstance().getAuthModel().getAccessToken());
    }

    /**
     * Copies every parameter, sets the one named key to value, and replaces sign with a fresh
     * signature. A body-less request that is not GET is passed on unchanged.
     */
    private Response processError(Interceptor.Chain chain, Request request, String key, String value) throws IOException {
        String method = request.method();
        // The body is cast to FormBody, so a JSON or multipart body throws ClassCastException,
        // which responseExpired catches and turns into null.
        FormBody formBody = (FormBody) request.body();
        if(formBody == null){
            if(method.equalsIgnoreCase("GET")) {
                formBody = getRequestParams(request.url().query());
            } else {
                return chain.proceed(request);
            }
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (int i = 0; i < formBody.size(); i++) {
            String k = formBody.encodedName(i);
            String v = formBody.encodedValue(i);
            if (!TextUtils.isEmpty(k)) {
                // Only an exact, case-sensitive name match is replaced. Every parameter with that
                // name gets the new value.
                if (k.equals(key)) {
                    v = value;
                }
                if(k.equals("sign")){
                    //替换签名
                    String path = request.url().pathSegments().get(0);
                    String sig = processSign(formBody, path);
                    // When processSign gives null or an empty string, the old sign value is kept.
                    if (!TextUtils.isEmpty(sig)) {
                        v = sig;
                    }
                }
            }
            // addEncoded keeps the values in their already-encoded form, so the GET query below is
            // not encoded twice.
            formBuilder.addEncoded(k, v);
        }
        Request requestBuilder;
        // For GET, the parameters are written back as the raw query. For example, a=1 and sign=x
        // become a=1&sign=x. Any other method is re-sent as a POST form.
        if(method.equalsIgnoreCase("GET")){
            String newUrl = packageParams(formBuilder.build());
            HttpLog.i("uuok.GET.Error.newUrl:"+newUrl);
            HttpUrl url = request.url().newBuilder().encodedQuery(newUrl).build();
            requestBuilder =  request.newBuilder().url(url).get().build();
        } else {
            requestBuilder = request.newBuilder().post(formBuilder.build()).build();
        }
        return chain.proceed(requestBuilder);
    }

    /**
     * Turns a decoded query string into a FormBody, which encodes the names and values again.
     * Pairs without "=" or with an empty value are dropped, because split gives fewer than two
     * parts. In "a=b=c" only "b" is kept as the value.
     */
    private FormBody getRequestParams(String query) {
        if(query == null) return null;
        String[] strs = query.split("&");
        if(strs == null) return null;
        Map<String, String> params = new TreeMap<>();
        FormBody.Builder builder = new FormBody.Builder();
        for (int j = 0; j < strs.length; j++) {
            String[] temp = strs[j].split("=");
            if(temp.length>=2){
                params.put(temp[0], temp[1]);
                builder.add(temp[0], temp[1]);
            }
        }
        return builder.build();
    }

    /**
     * Parameters with empty names are skipped. The rest are flattened into a name, value, name,
     * value list for the joiner.
     */
    private String packageParams(FormBody body) {
        List<String> params = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) {
            String k = body.encodedName(i);
            String v = body.encodedValue(i);
            if (!TextUtils.isEmpty(k)) {
                params.add(k);
                params.add(v);
            }
        }
        StringBuilder queryStr = new StringBuilder();
        namesAndValuesToQueryString(queryStr, params);
        return queryStr.toString();
    }

    private void namesAndValuesToQueryString(StringBuilder queryStr, List<String> encodedNamesAndValues) {
        // Steps by two through the list. The list must have even length, or get(i + 1) throws.
        for (int i = 0, size = encodedNamesAndValues.size(); i < size; i += 2) {
            String name = encodedNamesAndValues.get(i);
            String value = encodedNamesAndValues.get(i + 1);
            if (i > 0) queryStr.append('&');
            queryStr.append(name);
            if (value != null) {
                queryStr.append('=');
                queryStr.append(value);
            }
        }
    }

    /**
     * Collects every parameter except sign into a TreeMap, so the signature input is sorted by
     * name, and a repeated name keeps only its last value. It returns null when the request has no
     * sign parameter, which leaves the caller's sign untouched.
     */
    private String processSign(FormBody formBody, String path) {
        Map<String, String> postParams = new TreeMap<>();
        boolean hasSign = false;
        for (int i = 0; i < formBody.size(); i++) {
            String k = formBody.encodedName(i);
            String v = formBody.encodedValue(i);
            if(k.equals("sign")){
                hasSign = true;
            } else {
                if (k.equals("accessToken")) {
                    v = TokenManager.getInstance().getAuthModel().getAccessToken();
                } else if (k.equals("token")) {
                    v = TokenManager.getInstance().getAuthModel().getRefreshToken();
                } else if (k != null && k.equals("timestamp")) {
                    v = String.valueOf(TokenManager.getInstance().getTimestamp());
                }
                postParams.put(k, v);
            }
        }
        if(hasSign){
            return sign(path, postParams);
        }
        return null;
    }

    /**
     * Re-sends with the token parameter set to TokenManager's refresh token.
     */
    private Response processRefreshTokenError(Interceptor.Chain chain, Request request) throws IOException {
        return processError(chain, request, "token", TokenManager.getInstance().getAuthModel().getRefreshToken());
    }

    /**
     * Builds "POST", then the path, then every sorted key=value& pair, and passes the text to
     * HttpMD5.encode. For path "user" and {b=2, a=1}, the input is "POSTusera=1&b=2&", with the
     * trailing & kept. The "POST" prefix is used for GET requests too.
     */
    private String sign(String path, Map<String, String> postParams) {
        String url = "POST" + path;
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        Iterator<Map.Entry<String, String>> iter = postParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> m = iter.next();
            String key = m.getKey();
            String value = m.getValue();
            sb.append(key).append("=").append(value).append("&");
        }
        return HttpMD5.encode(sb.toString());
    }

    /**
     * The timestamp is written as the decimal text of TokenManager's stored value.
     */
    private Response processTimestampError(Interceptor.Chain chain, Request request) throws IOException {
        return processError(chain, request, "timestamp", TokenManager.getInstance().getTimestamp() + "");
    }

    /**
     * Works like processError, but no parameter value is replaced, only sign. The signature is
     * computed once before the copy loop.
     */
    private Response processSignError(Interceptor.Chain chain, Request request) throws IOException {
        String method = request.method();
        FormBody formBody = (FormBody) request.body();
        if(formBody == null){
            if(request.method().equalsIgnoreCase("GET")) {
                formBody = getRequestParams(request.url().query());
            } else {
                return chain.proceed(request);
            }
        }
        String path = request.url().pathSegments().get(0);
        String sig = processSign(formBody, path);
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (int i = 0; i < formBody.size(); i++) {
            String k = formBody.encodedName(i);
            String v = formBody.encodedValue(i);
            if (!TextUtils.isEmpty(k)) {
                if(k.equals("sign") && !TextUtils.isEmpty(sig)){
                    //替换签名
                    v = sig;
                }
            }
            formBuilder.addEncoded(k, v);
        }
        Request requestBuilder;
        if(method.equalsIgnoreCase("GET")){
            String newUrl = packageParams(formBuilder.build());
            HttpLog.i("uuok.GET.Error.newUrl:"+newUrl);
            HttpUrl url = request.url().newBuilder().encodedQuery(newUrl).build();
            requestBuilder =  request.newBuilder().url(url).get().build();
        } else {
            requestBuilder = request.newBuilder().post(formBuilder.build()).build();
        }
        return chain.proceed(requestBuilder);
    }


    /**
     * Re-sends with a single token header holding TokenManager's auth token. The old header is
     * removed first so it is not duplicated.
     */
    private Response processTokenError(Interceptor.Chain chain, Request request) throws IOException {
        Request.Builder mRequestBuilder = request.newBuilder();
        mRequestBuilder.removeHeader("token");
        mRequestBuilder.addHeader("token", TokenManager.getInstance().getAuthToken());
        return chain.proceed(mRequestBuilder.build());
    }


    /**
     * Re-sends the request unchanged, then builds a new response. Its HTTP code and message come
     * from the first reply's parsed ApiResult, and its body is that ApiResult as JSON.
     */
    private Response processResponseError(Interceptor.Chain chain, Request request, ApiResult apiResult) throws IOException {
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        Response.Builder builder = new Response.Builder();
        builder.request(request);
        builder.protocol(response.protocol());
        // The status code becomes the API error_code, not the server's HTTP status.
        builder.code(apiResult.getError_code());
        builder.message(apiResult.getMessage() == null ? "" : apiResult.getMessage());
        builder.handshake(response.handshake());
        // The content type is read from the second response before it is closed. Its body content
        // is discarded.
        builder.body(ResponseBody.create(responseBody.contentType(), new Gson().toJson(apiResult)));
        response.close();
        builder.networkResponse(response.networkResponse());
        builder.cacheResponse(response.cacheResponse());
        builder.priorResponse(response.priorResponse());
        return builder.build();
    }

    @Override
    public void refreshHeaders(String tokenKey, String tokenValue) {

    }


}
