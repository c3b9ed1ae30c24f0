// Stand-in for the Tencent COS client (com.tencent.cos.COSClient). The object store can't be had: an
// upload copies the source file into a local folder (files/cos/<bucket>/<cosPath>) and reports
// success with a file URL for the copy as access_url and source_url.
package com.tencent.cos;

import android.content.Context;
import android.net.Uri;

import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class COSClient {
    private final File mRoot;

    public COSClient(Context context, String appid, COSClientConfig config, String persistenceId) {
        mRoot = new File(context.getFilesDir(), "cos");
    }

    /**
     * Returns code -1 (and calls no listener) when the source file can't be read, as an upload that
     * does not start; otherwise the copy's outcome goes to the request's listener and is returned.
     */
    public PutObjectResult putObject(PutObjectRequest request) {
        PutObjectResult result = new PutObjectResult();
        File src = request.getSrcPath() == null ? null : new File(request.getSrcPath());
        if (src == null || !src.isFile()) {
            result.code = -1;
            result.msg = "source file not found: " + request.getSrcPath();
            return result;
        }
        String cosPath = request.getCosPath() == null ? src.getName() : request.getCosPath();
        File dest = new File(new File(mRoot, request.getBucket() == null ? "" : request.getBucket()),
                cosPath.startsWith("/") ? cosPath.substring(1) : cosPath);
        IUploadTaskListener listener = request.getListener();
        try {
            copy(src, dest, request, listener);
        } catch (IOException e) {
            result.code = -2;
            result.msg = "upload failed: " + e.getMessage();
            if (listener != null) {
                listener.onFailed(request, result);
            }
            return result;
        }
        result.code = 0;
        result.msg = "SUCCESS";
        result.access_url = Uri.fromFile(dest).toString();
        result.source_url = result.access_url;
        if (listener != null) {
            listener.onSuccess(request, result);
        }
        return result;
    }

    private static void copy(File src, File dest, PutObjectRequest request, IUploadTaskListener listener) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        long total = src.length();
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(request, done, total);
                }
            }
        }
    }
}
