// Replacement for the downloader's listener (cn.aigestudio.downloader.interfaces.SimpleDListener):
// every callback does nothing unless the app overrides it. Progress is in percent.
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public class SimpleDListener {
    public void onPrepare() {
    }

    public void onStart(String fileName, String realUrl, int fileLength) {
    }

    public void onProgress(int progress) {
    }

    public void onStop(int progress) {
    }

    public void onFinish(File file) {
    }

    public void onError(int status, String error) {
    }
}
