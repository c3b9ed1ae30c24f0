package com.tellaro.buddhas.tools;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the downloads that ASDownManager sends. Each request carries the bean under
 * "key_download_entry", the folder under "key_save_file" and, under "key_operating_state", true for
 * delete. For a download request the bean's downloadState says what to do: STATE_WAITING (1) pauses
 * it, any other value starts or resumes it. At most ASDownConfig's max_download_tasks run at once;
 * the others wait in order. Every change of state is broadcast as "ASDOWN_ITEM_UPDATE" with the
 * bean under "ITEM_BEAN".
 */
public class ASDownService extends Service {

    public static final String ACTION_ITEM_UPDATE = "ASDOWN_ITEM_UPDATE";
    public static final String KEY_ITEM_BEAN = "ITEM_BEAN";

    /**
     * Book and audio beans are told apart by file_type.
     */
    private static final int FILE_TYPE_MUSIC = 1;
    private static final int FILE_TYPE_BOOK = 2;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Running tasks by file_id. Only the main thread touches these two.
     */
    private final Map<String, ASDownTask> running = new HashMap<>();
    private final LinkedList<PendingDown> waiting = new LinkedList<>();
    /**
     * Stopping with the latest start id keeps a request that is already on its way.
     */
    private int lastStartId;

    private static class PendingDown {
        final ASDownBean bean;
        final String filePath;

        PendingDown(ASDownBean bean, String filePath) {
            this.bean = bean;
            this.filePath = filePath;
        }
    }

    /**
     * Receives the states ASDownTask reports, with the bean as obj.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onTaskState((ASDownBean) msg.obj, msg.what);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && intent.hasExtra("key_download_entry")) {
            ASDownBean entry = (ASDownBean) intent.getSerializableExtra("key_download_entry");
            String filePath = intent.getStringExtra("key_save_file");
            if (intent.getBooleanExtra("key_operating_state", false)) {
                delete(entry);
            } else if (entry.downloadState == ASDownState.STATE_WAITING) {
                pause(entry);
            } else {
                down(entry, filePath);
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (ASDownTask task : running.values()) {
            task.cancle();
        }
        executor.shutdown();
    }

    private void down(ASDownBean entry, String filePath) {
        if (running.containsKey(entry.file_id) || findWaiting(entry.file_id) != null) {
            return;
        }
        ASDownBean stored = ASDataUtil.getDownLoadById(this, entry);
        if (stored != null) {
            // A resumed download goes on from the bytes already saved, if its file is still there.
            entry.file_size = stored.file_size;
            entry.file_format_size = stored.file_format_size;
            entry.local_path = stored.local_path;
            entry.isSupportRange = stored.isSupportRange;
            entry.currentSize = stored.local_path != null && new File(stored.local_path).exists() ? stored.currentSize : 0;
        } else {
            entry.currentSize = 0;
            entry.downloadState = ASDownState.STATE_WAITING;
            ASDataUtil.insertDown(this, entry);
            if (entry.file_type == FILE_TYPE_BOOK) {
                // Listed among the books being downloaded until it is done.
                ASDBHelper.getInstance().saveLoaderBook(entry);
            }
        }
        if (running.size() < ASDownConfig.getConfig().getMax_download_tasks()) {
            start(entry, filePath);
        } else {
            entry.downloadState = ASDownState.STATE_WAITING;
            ASDataUtil.UpdateDownLoadById(this, entry);
            waiting.add(new PendingDown(entry, filePath));
            broadcast(entry);
        }
    }

    private void start(final ASDownBean entry, final String filePath) {
        entry.downloadState = ASDownState.STATE_CONNECTION;
        ASDataUtil.UpdateDownLoadById(this, entry);
        broadcast(entry);
        final ASDownTask task = new ASDownTask(this, handler, entry, filePath);
        running.put(entry.file_id, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (entry.file_size <= 0 && !probe(entry)) {
                    entry.downloadState = ASDownState.STATE_ERROR;
                    ASDataUtil.UpdateDownLoadById(ASDownService.this, entry);
                    handler.obtainMessage(ASDownState.STATE_ERROR, entry).sendToTarget();
                    return;
                }
                task.run();
                // A body that ends short of file_size leaves the task reporting nothing more.
                if (entry.downloadState == ASDownState.STATE_DOWNLOADING) {
                    entry.downloadState = ASDownState.STATE_ERROR;
                    ASDataUtil.UpdateDownLoadById(ASDownService.this, entry);
                    handler.obtainMessage(ASDownState.STATE_ERROR, entry).sendToTarget();
                }
            }
        });
    }

    /**
     * Asks the server for the size and whether it sends ranges, before the first download of a
     * file: a 206 reply to "bytes=0-" means ranges work. False when the server cannot be reached
     * or gives no size.
     */
    private boolean probe(ASDownBean entry) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(entry.file_url).openConnection();
            conn.setConnectTimeout(ASDownTask.CONNECT_TIME);
            conn.setReadTimeout(ASDownTask.READ_TIME);
            conn.setRequestProperty("Range", "bytes=0-");
            int code = conn.getResponseCode();
            long length = conn.getContentLength();
            if ((code != 200 && code != 206) || length <= 0) {
                return false;
            }
            entry.isSupportRange = code == 206;
            entry.file_size = length;
            entry.file_format_size = ASFileUtils.convertFileSize(length);
            ASDataUtil.UpdateDownLoadById(this, entry);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void pause(ASDownBean entry) {
        ASDownTask task = running.get(entry.file_id);
        if (task != null) {
            // The task stops at its next chunk and reports STATE_PAUSED itself.
            task.cancle();
            return;
        }
        PendingDown pending = findWaiting(entry.file_id);
        if (pending != null) {
            waiting.remove(pending);
            pending.bean.downloadState = ASDownState.STATE_PAUSED;
            ASDataUtil.UpdateDownLoadById(this, pending.bean);
            broadcast(pending.bean);
        }
    }

    private void delete(ASDownBean entry) {
        ASDownTask task = running.remove(entry.file_id);
        if (task != null) {
            task.cancle();
        }
        PendingDown pending = findWaiting(entry.file_id);
        if (pending != null) {
            waiting.remove(pending);
        }
        ASDataUtil.DeleteDownLoadById(this, entry);
        entry.downloadState = ASDownState.STATE_DELETE;
        broadcast(entry);
        startWaiting();
    }

    private void onTaskState(ASDownBean bean, int state) {
        // A deleted download may still report its last chunk or its pause; it is no longer shown.
        if (!running.containsKey(bean.file_id)) {
            return;
        }
        if (state == ASDownState.STATE_DOWNLOADED) {
            // The stores are written before the broadcast, as receivers read them at once.
            if (bean.file_type == FILE_TYPE_BOOK) {
                ASDBHelper.getInstance().deleteLoaderBook(bean);
                ASDBHelper.getInstance().saveBookLocal(bean);
            } else if (bean.file_type == FILE_TYPE_MUSIC) {
                ASDBHelper.getInstance().deleteMusicLoader(bean);
                ASDBHelper.getInstance().saveMusicLocal(bean);
            }
            ASDataUtil.DeleteDownLoadById(this, bean);
        }
        // Only a message of the bean's own state is told: a progress message handled after the task set 4 is not.
        if (state == bean.downloadState) broadcast(bean);
        if (state == ASDownState.STATE_DOWNLOADED || state == ASDownState.STATE_PAUSED || state == ASDownState.STATE_ERROR) {
            running.remove(bean.file_id);
            startWaiting();
            stopIfIdle();
        }
    }

    private void startWaiting() {
        while (running.size() < ASDownConfig.getConfig().getMax_download_tasks() && !waiting.isEmpty()) {
            PendingDown next = waiting.removeFirst();
            start(next.bean, next.filePath);
        }
    }

    private PendingDown findWaiting(String fileId) {
        Iterator<PendingDown> it = waiting.iterator();
        while (it.hasNext()) {
            PendingDown pending = it.next();
            if (pending.bean.file_id.equals(fileId)) return pending;
        }
        return null;
    }

    private void stopIfIdle() {
        if (running.isEmpty() && waiting.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void broadcast(ASDownBean bean) {
        Intent intent = new Intent(ACTION_ITEM_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra(KEY_ITEM_BEAN, bean);
        sendBroadcast(intent);
    }
}
