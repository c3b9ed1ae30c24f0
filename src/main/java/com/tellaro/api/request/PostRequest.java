/*
 * Builds the body of a POST from what was set on it. A JSON text set with upJson is sent as it is.
 * Otherwise the collected fields go out as a url-encoded form, or, once any file is added, as a
 * multipart form. In that form each file part can report upload progress through a counting
 * wrapper around its body.
 */
package com.tellaro.api.request;

import com.tellaro.api.body.UIProgressResponseCallBack;
import com.tellaro.api.model.HttpParams;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A POST with a JSON body (upJson), or else with its fields as a form, multipart when files are
 * added.
 */
public class PostRequest extends BaseRequest<PostRequest> {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Fields keep the order they were added; a repeated key replaces the earlier value in place.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    /**
     * Keyed by part name, so a second file under the same key replaces the first.
     */
    private final Map<String, FileParam> files = new LinkedHashMap<>();
    private String json;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest params(HttpParams httpParams) {
        if (httpParams != null) {
            params.putAll(httpParams.urlParamsMap);
        }
        return this;
    }

    /**
     * Adds a file part; progressCallBack (may be null) hears how much of the body is sent.
     */
    public PostRequest params(String key, File file, String fileName, UIProgressResponseCallBack progressCallBack) {
        files.put(key, new FileParam(file, fileName, progressCallBack));
        return this;
    }

    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    @Override
    protected Request buildRequest(HttpUrl httpUrl) {
        return new Request.Builder().url(httpUrl).post(body()).build();
    }

    private RequestBody body() {
        // A JSON text takes precedence: fields and files are then not sent at all.
        if (json != null) {
            return RequestBody.create(JSON, json);
        }
        // Kept as a FormBody so BaseDynamicInterceptor can read and rewrite its fields; it passes
        // a multipart body on unchanged.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Text fields come before the file parts in the multipart body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            multipart.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, FileParam> entry : files.entrySet()) {
            FileParam file = entry.getValue();
            RequestBody fileBody = RequestBody.create(MediaType.get("application/octet-stream"), file.file);
            // Only parts with a callback get wrapped, so the others are written without counting.
            multipart.addFormDataPart(entry.getKey(), file.fileName, file.progressCallBack == null ? fileBody
                    : new ProgressRequestBody(fileBody, file.progressCallBack));
        }
        return multipart.build();
    }

    private static class FileParam {
        final File file;
        final String fileName;
        final UIProgressResponseCallBack progressCallBack;

        FileParam(File file, String fileName, UIProgressResponseCallBack progressCallBack) {
            this.file = file;
            this.fileName = fileName;
            this.progressCallBack = progressCallBack;
        }
    }

    /**
     * Counts the bytes of the wrapped body as they are written.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final UIProgressResponseCallBack callBack;

        ProgressRequestBody(RequestBody delegate, UIProgressResponseCallBack callBack) {
            this.delegate = delegate;
            this.callBack = callBack;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // For a file body this is the file's length, taken once before writing starts.
            final long total = contentLength();
            // Okio.buffer puts a buffer in front of the counting sink, so the delegate's small
            // writes reach write() in larger chunks.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // Each write posts a report to the main thread through onResponseProgress;
                    // done is true once the running count equals total.
                    callBack.onResponseProgress(written, total, written == total);
                }
            });
            delegate.writeTo(counting);
            // Without this flush, bytes still held in the counting buffer would neither reach the
            // sink nor be counted.
            counting.flush();
        }
    }
}
