/*
 * Downloads a URL on its own thread into a hidden temporary file in the app cache, then renames it
 * to an .apk named by the URL's MD5. run() clears earlier copies and calls get() until one attempt
 * completes or cancleTask() sets the cancel flag, and retries resume with a Range header.
 * Progress, completion and corrupt-file events reach OnLoaderListener through a Handler, on the
 * thread that built the loader.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.tellaro.api.encrypt.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class AppLoader extends Thread {
    final String file_url;
    OnLoaderListener listener;
    Context mContext;

    /**
     * Bound to the Looper of the constructing thread, which therefore needs one; all listener
     * callbacks and the cancel step run there.
     */
    Handler mHandler = new Handler();
    volatile boolean isCancle = false;
    boolean download = false;
    HttpURLConnection connection;

    public AppLoader(Context context,String file_url,OnLoaderListener listener){
        this.mContext = context;
        this.file_url = file_url;
        this.listener = listener;
    }

    /*停止下载*/
    public void cancleTask(){
        // Disconnecting the live connection makes a blocked read fail, so get() returns early and
        // run() then stops retrying.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                isCancle = true;
                if(connection != null){
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Uses the external cache when external storage is mounted or not removable, otherwise the
     * internal cache; the MD5 of app_id makes one URL always map to one path.
     */
    static String getApkPath(Context context,String app_id){
        String downPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()? context.getExternalCacheDir().getPath():context.getCacheDir().getPath();
        String path = MessageFormat.format("{0}/{1}.apk", downPath, MD5.GetMD5Code(app_id));
        return path;
    }

    static String getTmpPath(Context context,String app_id){
        String downPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())||
                !Environment.isExternalStorageRemovable()? context.getExternalCacheDir().getPath():context.getCacheDir().getPath();
        String path = MessageFormat.format("{0}/.{1}.download", downPath, MD5.GetMD5Code(app_id));
        return path;
    }

    @Override
    public void run() {
        String tmpPath = getTmpPath(mContext,file_url);
        final String apk_path = getApkPath(mContext,file_url);
        // Earlier files are removed, so a Range resume only happens across retries within this
        // run.
        if(new File(tmpPath).exists()){
            new File(tmpPath).delete();
        }
        if(new File(apk_path).exists()){
            new File(apk_path).delete();
        }

        while (!this.isCancle && !download){
            download = get(mContext, file_url);
        }
        if(download && listener != null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(apk_path);
                }
            });
        }
    }

    /*执行下载操作*/
    long lasttime;
    /**
     * One attempt, which returns true only when the bytes received match the expected length and
     * the temporary file was renamed to the .apk path; exceptions are printed and end the attempt.
     */
    public boolean get(Context context,String app_id){
        String tmpPath = getTmpPath(context, app_id);
        String apkPath = getApkPath(context, app_id);

        FileOutputStream out = null;
        long totalSize = 0L;
        long currSize = 0L;
        try{
            /*保持两次动作不低于0.5秒*/
            long currtime = System.currentTimeMillis();
            // Sleeps 500 ms when the last recorded attempt began under 500 ms ago; lasttime only
            // changes when no sleep happens.
            if(currtime - lasttime < 500){
                Thread.sleep(500);
            }else{
                lasttime = currtime;
            }

            File file = new File(tmpPath);
            File parent_Path = file.getParentFile();
            if(!parent_Path.exists()){
                parent_Path.mkdirs();
            }

            connection = (HttpURLConnection) new URL(app_id).openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            if(file.exists() && file.length() > 0){
                connection.setRequestProperty("range","bytes="+file.length()+"-");
            }
            connection.setAllowUserInteraction(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
                long basePos = 0;
                // A 206 reply continues the existing file and counts its bytes toward progress; a
                // 200 reply restarts, and the stream below truncates the file.
                if(responseCode == HttpURLConnection.HTTP_PARTIAL){
                    basePos = file.length();
                }
                String lengthHeader = connection.getHeaderField("Content-Length");
                // -1 marks an unknown length; for a 206 reply the header gives only the remaining
                // part.
                totalSize = lengthHeader != null ? Long.valueOf(lengthHeader) : -1L;
                out = new FileOutputStream(tmpPath,responseCode == HttpURLConnection.HTTP_PARTIAL);
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[1024*50];
                int temp;
                currSize = 0L;
                long downtime = System.currentTimeMillis();
                while ((!isCancle) && (temp = inputStream.read(buffer)) > 0) {
                    currSize += temp;
                    out.write(buffer, 0, temp);
                    out.flush();
                    if (System.currentTimeMillis() - downtime > 500) {
                        if (listener != null && totalSize > 0) {
                            // Progress covers the whole file: with 1000 bytes saved, a remaining
                            // length of 3000 and 500 bytes read now, (1000+500)/(3000+1000) =
                            // 0.375, clamped to 1.0 below.
                            final float progress = (float) (basePos + currSize) / (totalSize + basePos);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(Math.min(progress, 1.0f));
                                }
                            });
                        }
                    }
                }
                inputStream.close();
                // With no length header, a read that ran to the end without a cancel counts as
                // complete.
                if (totalSize < 0 && !isCancle) {
                    totalSize = currSize;
                }
            }else{
                throw new IOException("responseCode error:"+responseCode);
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(connection != null){
                connection.disconnect();
            }
            try{
                out.close();
            }catch (Exception e){

            }
        }

        boolean result = false;
        if(totalSize <= 0) {
            return result;
        }

        // More bytes than announced discards the file; fewer bytes, from a cut-off or cancelled
        // read, leave it on disk for a Range resume.
        if(currSize > totalSize){
            //文件错误
            new File(tmpPath).delete();
            if(listener != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBreakDown();
                    }
                });
            }
        }else if(currSize == totalSize){
            File file = new File(tmpPath);
            result = file.renameTo(new File(apkPath));
        }
        return result;
    }

    public interface OnLoaderListener{
        /*下载被终止*/
        public void onBreakDown();

        /*下载完成*/
        public void onComplete(String path);

        /*下载进度*/
        public void onProgress(float progress);
    }
}
