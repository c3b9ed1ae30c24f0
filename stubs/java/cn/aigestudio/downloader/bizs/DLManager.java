// Replacement for the downloader (cn.aigestudio.downloader.bizs.DLManager), handed on to okhttp3:
// dlStart fetches the URL into dirPath/fileName (through a ".tmp" file, renamed when complete) and
// reports on the main thread: onPrepare, onStart with the final URL and length, onProgress in percent,
// then onFinish with the file, onStop with the last percent after dlCancel, or onError with a status:
// 101 when the URL is already downloading, the HTTP status for an error response, 138 for a network
// or file error, 100 for a URL that can't be parsed.
package cn.aigestudio.downloader.bizs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DLManager {
    public static final int ERROR_INVALID_URL = 100;
    public static final int ERROR_REPEAT_URL = 101;
    public static final int ERROR_NETWORK = 138;

    private static DLManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Call> mTasks = new ConcurrentHashMap<>();

    public static synchronized DLManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLManager();
        }
        return sInstance;
    }

    public void dlStart(final String url, String dirPath, final String fileName, final SimpleDListener listener) {
        final SimpleDListener l = listener != null ? listener : new SimpleDListener();
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            error(l, ERROR_INVALID_URL, "invalid url: " + url);
            return;
        }
        if (mTasks.containsKey(url)) {
            error(l, ERROR_REPEAT_URL, "already downloading: " + url);
            return;
        }
        final File dir = new File(dirPath);
        final File target = new File(dir, fileName);
        final File temp = new File(dir, fileName + ".tmp");
        // One request fetches the whole file over a single connection, where the real downloader
        // splits a file among several threads.
        Call call = mClient.newCall(new Request.Builder().url(httpUrl).build());
        mTasks.put(url, call);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onPrepare();
            }
        });
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishTask(url, call, l, 0, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int percent = 0;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        mTasks.remove(url, call);
                        error(l, response.code(), "HTTP " + response.code() + " " + response.message());
                        return;
                    }
                    final long length = body.contentLength();
                    final String realUrl = response.request().url().toString();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onStart(fileName, realUrl, (int) length);
                        }
                    });
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("can't create " + dir);
                    }
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            int p = length > 0 ? (int) (done * 100 / length) : 0;
                            if (p > percent) {
                                percent = p;
                                final int progress = p;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        l.onProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                        throw new IOException("can't write " + target);
                    }
                    finishTask(url, call, l, percent, null);
                } catch (IOException e) {
                    // A stopped or failed download keeps no partial data here, so the next dlStart
                    // for that URL starts again from the first byte; the real downloader saves its
                    // progress and resumes.
                    temp.delete();
                    finishTask(url, call, l, percent, e);
                }
            }

            private void finishTask(String url, final Call call, final SimpleDListener l, final int percent, final IOException e) {
                mTasks.remove(url, call);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (call.isCanceled()) {
                            l.onStop(percent);
                        } else if (e != null) {
                            l.onError(ERROR_NETWORK, e.getMessage());
                        } else {
                            l.onFinish(target);
                        }
                    }
                });
            }
        });
    }

    public void dlCancel(String url) {
        Call call = url == null ? null : mTasks.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    private void error(final SimpleDListener l, final int status, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onError(status, message);
            }
        });
    }
}
