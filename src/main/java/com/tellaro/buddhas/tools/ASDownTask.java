/*
 * Downloads one file over HTTP on a worker thread, writing its bytes to a local file and reporting
 * progress. run() first resolves the target file from the bean. It then sends a GET, adding a
 * Range header when the bean says the server supports ranges. On a 206 reply it continues from
 * bean.currentSize; on a 200 reply it rewrites the file from zero. Every state change is saved
 * through ASDataUtil.UpdateDownLoadById and then posted to the Handler, and another thread stops
 * the copy loop by calling cancle().
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tellaro.common.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ASDownTask implements Runnable {

    private final Handler handler;
    private final Context context;
    /**
     * Volatile so that a write made by cancle() on another thread is seen by the copy loop in
     * run().
     */
    private volatile boolean isPaused = false;
    private String filePath;
    /**
     * Both timeouts are in milliseconds, so 10000 means ten seconds.
     */
    public static final int CONNECT_TIME = 10000;
    public static final int READ_TIME = 10000;
    private ASDownBean bean;
    /**
     * Time in milliseconds of the last progress notification. Zero means none has been sent yet,
     * so the first written chunk always reports.
     */
    public long notifyDownloadTime;

    public ASDownTask(Context context, Handler handler, ASDownBean bean, String filePath) {
        this.context = context;
        this.handler = handler;
        this.bean = bean;
        this.filePath = filePath;
    }

    public void run() {

        File file = ASFileUtils.getDownloadFile(this.bean, this.filePath);//将要保存下载文件的file
        // The local path is set before connecting, so it is saved with whichever state update
        // happens first.
        this.bean.local_path = file.getPath();
        this.bean.downloadState = ASDownState.STATE_DOWNLOADING;

        HttpURLConnection conn = null;
        RandomAccessFile accessFile = null;
        FileOutputStream os = null;
        InputStream is = null;
        try {
            URL url = new URL(this.bean.file_url);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            //指定断点下载
            if (bean.isSupportRange) {
                // For example, currentSize 4096 and file_size 10000 send "bytes=4096-10000",
                // asking the server for the remainder only.
                conn.setRequestProperty("Range", "bytes=" + bean.currentSize + "-" + bean.file_size);
            }
            //设置连接时间
            conn.setConnectTimeout(CONNECT_TIME);
            conn.setReadTimeout(READ_TIME);
            //开始下载文件 服务端返回的字节流
            int code = conn.getResponseCode();
            conn.getContentLength();

            // A 206 reply means the server honoured the range, so the file is opened for update
            // and written from currentSize onward instead of being truncated.
            if (code == 206) {
                LogUtils.e("Edwin", this.bean.file_name + " code = 206");
                //随机访问文件
                accessFile = new RandomAccessFile(file, "rw");
                //从已经下载好位置开始读
                accessFile.seek(this.bean.currentSize);
                is = conn.getInputStream();
                byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) != -1) {

                    // Pause is checked after a read but before the write, so the chunk just read
                    // is dropped. Because currentSize counts only written bytes, a later resume
                    // still requests the correct offset.
                    if (this.isPaused) {
                        accessFile.close();
                        is.close();
                        this.bean.downloadState = ASDownState.STATE_PAUSED;
                        ASDataUtil.UpdateDownLoadById(this.context, this.bean);
                        this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_PAUSED);
                        return;
                    }

                    accessFile.write(buffer, 0, len);
                    this.bean.currentSize += len;

                    // Throttles saves and messages. If the last notice was at 5000 ms, a chunk at
                    // 5800 ms stays silent and one at 6001 ms reports.
                    if ((this.notifyDownloadTime == 0 || System.currentTimeMillis() - this.notifyDownloadTime > 1000) && !this.isPaused) {
                        this.notifyDownloadTime = System.currentTimeMillis();
                        ASDataUtil.UpdateDownLoadById(this.context, this.bean);
                        this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_DOWNLOADING);
                    }
                }

                accessFile.close();
                is.close();
            } else if (code == 200) {
                LogUtils.e("Edwin", this.bean.file_name + " code = 200");
                // A 200 body is the whole file from byte zero, and FileOutputStream truncates the
                // old file, so the count must restart.
                this.bean.currentSize = 0;
                //重新使用新的文件覆盖原来文件
                os = new FileOutputStream(file);
                is = conn.getInputStream();
                byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) != -1) {

                    if (this.isPaused) {
                        os.close();
                        is.close();
                        this.bean.downloadState = ASDownState.STATE_PAUSED;
                        ASDataUtil.UpdateDownLoadById(this.context, this.bean);
                        this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_PAUSED);
                        return;
                    }

                    os.write(buffer, 0, len);
                    this.bean.currentSize += len;

                    if ((this.notifyDownloadTime == 0 || System.currentTimeMillis() - this.notifyDownloadTime > 1000) && !this.isPaused) {
                        this.notifyDownloadTime = System.currentTimeMillis();
                        ASDataUtil.UpdateDownLoadById(this.context, this.bean);
                        this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_DOWNLOADING);
                    }
                }

                os.close();
                is.close();
            } else {
                // Any other status, such as 404, is recorded as an error without reading the body.
                this.bean.downloadState = ASDownState.STATE_ERROR;
                ASDataUtil.UpdateDownLoadById(this.context, this.bean);
                this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // closeQuietly skips nulls, so only the streams that were actually opened get closed.
            closeQuietly(accessFile);
            closeQuietly(os);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
            this.bean.downloadState = ASDownState.STATE_ERROR;
            ASDataUtil.UpdateDownLoadById(this.context, this.bean);
            this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_ERROR);
        }

        // Reached after the normal loop end and after the error paths, but not after a pause
        // return. Completion is judged only by the byte count matching file_size.
        if (this.bean.currentSize == this.bean.file_size) {
            this.bean.downloadState = ASDownState.STATE_DOWNLOADED;
            ASDataUtil.UpdateDownLoadById(this.context, this.bean);
            this.notifyDownloadStateChanged(this.bean, ASDownState.STATE_DOWNLOADED);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * Only raises the flag. The loop notices it once the current read returns, which may take up
     * to READ_TIME.
     */
    public void cancle() {
        this.isPaused = true;
    }

    /**
     * @param bean      数据对象模型
     * @param downState 任务状态如下
     *                  2:下载中
     *                  3:下载被暂停
     *                  4:下载完成
     *                  5:下载出错
     */
    //发送下载状态信息
    private void notifyDownloadStateChanged(ASDownBean bean, int downState) {
        LogUtils.e("ASDownTask", "currentSize: " + bean.currentSize + "   downloadState: " + bean.downloadState);
        // The message is bound to this handler, so the handler's thread receives the bean as obj
        // and the state code as what.
        Message msg = this.handler.obtainMessage();
        msg.obj = bean;
        msg.what = downState;
        this.handler.sendMessage(msg);
    }
}
