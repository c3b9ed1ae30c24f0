/*
 * Sends the app's HTTP requests in two ways: as HttpSubtask jobs run on a shared pool of three
 * threads, or as direct EasyHttp calls whose callbacks go to an OnHttpResultListener. The
 * ResultListener overloads build a subtask, give it the main-thread Handler, start its runnable on
 * the pool and return the subtask to the caller. The EasyHttp overloads send to
 * AppConstants.getHttpBaseUrl() and pass on the result code, message and data, or the error code
 * and message. Most entry points add phone type and channel to the parameters. The full POST also
 * adds version, source, device uuid and OS release, can encrypt the body, and can read and write a
 * per-App cache keyed by URL plus the plain parameters.
 */
package com.tellaro.buddhas.object;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tellaro.api.EasyHttp;
import com.tellaro.api.body.UIProgressResponseCallBack;
import com.tellaro.api.callback.ProgressDialogCallBack;
import com.tellaro.api.callback.SimpleCallBack;
import com.tellaro.api.encrypt.GatewayUtils;
import com.tellaro.api.exception.ApiException;
import com.tellaro.api.model.ApiResult;
import com.tellaro.api.model.HttpParams;
import com.tellaro.api.request.GetRequest;
import com.tellaro.api.request.PostRequest;
import com.tellaro.api.subsciber.IProgressDialog;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.SDKInitConfig;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.common.LogUtils;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HttpRequest {

    private static final String TAG = "HttpRequest";

    static HttpRequest instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one handler and one thread pool.
     */
    public static HttpRequest getInstance() {
        if (instance == null) {
            instance = new HttpRequest();
        }
        return instance;
    }

    /**
     * Set on each HttpSubtask before its runnable is queued, so the subtask has a Handler for the
     * main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three subtasks run at once; any further ones wait in the pool's queue.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(3);

    private HttpRequest() {

    }

    /**
     * Plain GET with no App cache, so null and zero go to the subtask. The handler is assigned
     * before execute, so it is already in place when a pool thread starts the runnable.
     */
    public HttpSubtask executeGet(String url, final ResultListener listener) {
        HttpSubtask subtask = new HttpSubtask(1, null, 0, url, false, null, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }

    /**
     * Same as the plain GET, but passes the App and cacheSeconds on to the subtask.
     */
    public HttpSubtask executeGet(App appDefault, int cacheSeconds, String url, final ResultListener listener) {
        HttpSubtask subtask = new HttpSubtask(1, appDefault, cacheSeconds, url, false, null, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }

    /**
     * Not pooled: EasyHttp runs the request and calls back. A null listener is allowed and the
     * result is then dropped.
     */
    public void executeGet(final String url, final OnHttpResultListener listener) {
        EasyHttp.get(url)
                .baseUrl(AppConstants.getHttpBaseUrl())
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onSuccess(ApiResult<String> apiResult) {
                        if (listener != null) {
                            listener.onHttpSuccess(apiResult.getError_code(), apiResult.getMessage(),apiResult.getData());
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        if (listener != null) {
                            listener.onHttpFail(e.getCode(), e.getMessage());
                        }
                    }
                });
    }

    /**
     * A null params becomes an empty object so the two fields can be added. Otherwise the caller's
     * own JSONObject is changed in place. If adding them fails, the error is logged and the
     * request still goes out.
     */
    public HttpSubtask executePost(boolean isSafe, String url, JSONObject params, final ResultListener listener) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put("phonetype", App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpSubtask subtask = new HttpSubtask(2, null, 0, url, isSafe, params, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }

    public HttpSubtask executePost(App appDefault, int cacheSeconds, boolean isSafe, String url, JSONObject params, final ResultListener listener) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put("phonetype", App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpSubtask subtask = new HttpSubtask(2, appDefault, cacheSeconds, url, isSafe, params, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }

    /**
     * Differs from the pooled executePost only in the subtask constructor: code 7 and no App or
     * cache arguments.
     */
    public HttpSubtask executeNowPost(boolean isSafe, String url, JSONObject params, final ResultListener listener) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put("phonetype", App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpSubtask subtask = new HttpSubtask(7, url, isSafe, params, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }


    /**
     * 界面post请求，isSafe 时加密参数
     *
     * @param isSafe
     * @param url
     * @param params
     * @param listener
     */
    public Disposable executePost(boolean isSafe, String url, JSONObject params, final OnHttpResultListener listener) {
        // Passes no App and zero seconds, so the cache block below is skipped and nothing is
        // saved.
        return executePost(null, isSafe, url, params, 0, listener);
    }

    /**
     * Public static switch for logging URLs, parameters and responses in the full POST.
     */
    public static boolean isHttpLog = true;

    /**
     * 后台轮循post请求
     *
     * @param isSafe
     * @param url
     * @param params
     * @param cacheSeconds 缓存
     * @param listener
     */
    public Disposable executePost(final App appDefault, boolean isSafe, final String url, JSONObject params, int cacheSeconds, final OnHttpResultListener listener) {
        // json2 holds the encrypted text of the whole parameter set under "safejson". It is built
        // on every call, but it is sent only when isSafe is true.
        final JSONObject json2 = new JSONObject();
        JSONObject valueJson = new JSONObject();
        // 缓存使用未加密的参数作为键
        JSONObject keyJson;
        try {
            if (params == null) {
                params = new JSONObject();
            }
            params.put("version", App.getVersionName());
            params.put("tagfrom", "android");
            params.put("uuid", SDKInitConfig.getInstance().getDeviceUuid());

            params.put("phonetype", App.getPhoneType());
            params.put("channel", App.getChannel());
            params.put("sysversion", Build.VERSION.RELEASE);
            //isSafe 时发送加密后的参数
            json2.put("safejson", GatewayUtils.jsonEncryption(params.toString()));
            // The key and the body both point at params. With isSafe only the body switches to the
            // encrypted wrapper, so the cache key stays in plain form.
            keyJson = params;
            valueJson = params;
            if (isSafe) {
                valueJson = json2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // keyJson still gets a value when building the parameters throws, so the cache lookup
            // and save below have a key.
            keyJson = params;
        }

        // The cache is read only when both an App and a listener are supplied.
        if (listener != null && appDefault != null) {
            // A stored entry counts as a hit only when the lookup returns exactly the URL followed
            // by the key JSON's string form.
            if (appDefault.getHttpSubtaskUrl(url, keyJson).equals(url + keyJson)) {
                // Age check in milliseconds: with cacheSeconds 30, entries up to 30000 ms old
                // pass. With 0, an entry passes only if it was stamped in the same millisecond.
                if (System.currentTimeMillis() - appDefault.getHttpSubtaskTimes(url, keyJson) <= cacheSeconds * 1000) {
                    ApiResult<String> apiResult = appDefault.getHttpSubtaskApiResult(url, keyJson);
                    // A hit with no stored ApiResult is reported to the listener as a failure with
                    // code -1.
                    if (apiResult != null) {
                        listener.onHttpSuccess(apiResult.getError_code(), apiResult.getMessage(), apiResult.getData());
                    } else {
                        listener.onHttpFail(-1, "连接服务器失败");
                    }
                }

            }
        }
        if (isHttpLog) {
            LogUtils.e(TAG, "executePost " + "url: " + url + "\nisSafe: " + isSafe + " params: " + valueJson);
        }

        PostRequest postRequest = EasyHttp.post(url);
        postRequest.baseUrl(AppConstants.getHttpBaseUrl());
        if (valueJson != null) {
            postRequest.upJson(valueJson.toString());
        }
        // Copied into a final local so the anonymous callback can capture it.
        final JSONObject finalKeyJson = keyJson;
        return postRequest.execute(new SimpleCallBack<String>() {
            @Override
            public void onSuccess(ApiResult<String> apiResult) {
                // Each success is stored with the current time under the URL and the plain key, so
                // later calls that pass the same App can be answered from it.
                if (appDefault != null) {
                    appDefault.saveHttpSubtaskData(url, finalKeyJson, System.currentTimeMillis(), apiResult);
                }
                if (isHttpLog) {
                    LogUtils.e(TAG, "executePost onSuccess " + "url: " + url + " http response: " + apiResult);
                }
                if (listener != null) {
                    listener.onHttpSuccess(apiResult.getError_code(), apiResult.getMessage(), apiResult.getData());
                }
            }

            @Override
            public void onError(ApiException e) {
                if (isHttpLog) {
                    LogUtils.e(TAG, "executePost onError " + "url: " + url + " http code: " + e.getCode() + " message: " + e.getMessage());
                }
                if (listener != null) {
                    listener.onHttpFail(e.getCode(), e.getMessage());
                }
            }
        });

    }


    /**
     * 上传文件的接口
     */
    public HttpSubtask uploadFile(String url, Map<String, String> params, Map<String, File> map_file, final ResultListener listener) {
        // Adds the same two fields as the JSON posts, but the map holds strings, so the phone type
        // is joined with "" to turn it into text.
        if (params == null) {
            params = new HashMap<>();
        }
        try {
            params.put("phonetype", "" + App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This constructor takes named File objects; the upload itself runs in the subtask on the
        // pool.
        HttpSubtask subtask = new HttpSubtask(url, params, map_file, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }


    /**
     * 上传文件的接口
     */
    public HttpSubtask uploadFiles(boolean isSafe, String url, Map<String, String> params, List<String> path_list, final ResultListener listener) {
        if (params == null) {
            params = new HashMap<>();
        }
        try {
            params.put("phonetype", "" + App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes the isSafe flag and the file path list to the subtask.
        HttpSubtask subtask = new HttpSubtask(isSafe, url, params, path_list, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }


    /**
     * 上传文件的接口
     */
    public HttpSubtask uploadFileOther(String url, Map<String, String> params, List<String> path_list, final String param_name, final ResultListener listener) {
        if (params == null) {
            params = new HashMap<>();
        }
        try {
            params.put("phonetype", "" + App.getPhoneType());
            params.put("channel", App.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes param_name to the subtask along with the path list.
        HttpSubtask subtask = new HttpSubtask(url, params, path_list, param_name, listener);
        subtask.mHandler = mHandler;
        executor.execute(subtask.runnable);
        return subtask;
    }


    /**
     * Only logs the outcome and returns nothing, so the caller learns the result only through the
     * progressDialog handed to ProgressDialogCallBack.
     */
    public void uploadFile(HttpParams params, final String url, final File file, final IProgressDialog progressDialog) {
        if (params == null)
            params = new HttpParams();
        params.put("phonetype", "" + App.getPhoneType());
        params.put("channel", App.getChannel());

        UIProgressResponseCallBack progressCallBack = new UIProgressResponseCallBack() {
            @Override
            public void onUIResponseProgress(long bytesWritten, long contentLength, boolean done) {
                // The multiply happens in long before dividing. For example, 512 of 2048 bytes
                // gives 51200 / 2048 = 25. A contentLength of 0 gives 0 and avoids a division by
                // zero.
                int progress = contentLength == 0 ? 0 : (int) ((100 * bytesWritten) / contentLength);
                if (done) {
                    LogUtils.logI(TAG,"onUploadFile ResponseProgress progress: 上传完整");
                } else {
                    LogUtils.logI(TAG,"onUploadFile ResponseProgress progress: " + progress + "% ");
                }
            }
        };

        // The file goes under the field name "avatar" with its own file name, and progressCallBack
        // receives the byte counts shown above.
        EasyHttp.post(url).baseUrl(AppConstants.getHttpBaseUrl()).params(params).
                params("avatar", file, file.getName(), progressCallBack).execute(new ProgressDialogCallBack<String>(progressDialog, true, true) {
            @Override
            public void onSuccess(ApiResult<String> apiResult) {
                LogUtils.logI(TAG, "uploadFileOne onSuccess apiResult: " + apiResult);
            }

            @Override
            public void onError(ApiException e) {
                LogUtils.logI(TAG, "uploadFileOne onError Exception: " + e.getMessage());
            }
        });
    }

    /**
     * Used by the HttpSubtask paths: one method receives the response data as a string, the other
     * an error message.
     */
    public interface ResultListener {
        void onRightResult(String data);

        void onErrorResult(String errorMsg);
    }
}
