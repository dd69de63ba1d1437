/*
 * Queues video downloads keyed by each item's "md5" value, writes each one to a temporary cache
 * folder, and on success moves it into the downloads folder. A lazily created singleton owns one
 * ThinDownloadManager and a map from md5 to Task. downloadItem fills that map and the queue, and
 * the library then calls onProgress, onDownloadComplete or onDownloadFailed on this object, which
 * find the Task by its download id. Completion, failure and cancellation each release the power
 * lock that downloadItem acquired and send a local broadcast carrying "name" and "md5" extras.
 * fileStatus combines whether the final file exists with the library's query result.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DownloadManager implements DownloadStatusListener {

    private static DownloadManager m_instance = null;
    private ThinDownloadManager m_downloadManager = null;
    private Map<String, Task> m_taskSet = null;           //md5 to task
    private String m_downloadPath = null;
    /**
     * Folder that downloads are written to until they complete; onDownloadComplete then renames
     * them out of it.
     */
    private String m_downloadTempPath = null;

    public enum TaskStatus {
        NONE_T,
        PENDING_T,
        DOWNLOADING_T,
        DOWNLOADED_T,
        FAILED_T,
    }

    /**
     * Per-download record. stat is written only by the outer class: downloadItem sets NONE_T and
     * onDownloadFailed sets FAILED_T, so getStatus reports FAILED_T only after a failure.
     */
    public static class Task {
        public int task_id;
        public String url;              //expand url
        public String dest_path;        //expand dest_path, abs path
        private TaskStatus stat = TaskStatus.NONE_T;
        /**
         * Byte counts copied from onProgress after being cast from long to int; both stay 0 until
         * the first progress callback.
         */
        public int downloadedBytes = 0;
        public int totalBytes = 0;
        public Map item = null;         //data item

        public String getRelativePath() {
            return (String)item.get("relativePath");
        }

        public TaskStatus getStatus() {
            return stat;
        }

        /**
         * Ratio clamped to the range 0 to 1. For example, 250 of 1000 bytes gives 0.25, and a
         * totalBytes of 0 before any progress gives 0.
         */
        public double getProgress() {
            if (totalBytes <= 0)
                return 0;

            if (downloadedBytes >= totalBytes)
                return 1.0;

            return (double)downloadedBytes / (double)totalBytes;
        }
    }

    private DownloadManager () {
        // Pool size 1, so queued requests are downloaded one at a time.
        m_downloadManager = new ThinDownloadManager(1);
        m_taskSet = new HashMap<String, Task>();
        m_downloadPath = Common.Default.getDownloadsDirectory();
        m_downloadTempPath = Common.Default.getCacheDirectory() + "/DownloadTemp";

        // Both folders are created up front, so temp writes and the final rename have a parent
        // directory.
        File dir = new File(m_downloadPath);
        if (!dir.exists())
            dir.mkdirs();

        File temp_dir = new File(m_downloadTempPath);
        if (!temp_dir.exists())
            temp_dir.mkdirs();
    }

    //expand path
    public String filePath(Map item) {
        // Builds the final location from the downloads folder plus "/", passed through fixPathEnd,
        // then the lower-cased md5 with ".mp4" appended. The item must hold a non-null "md5", or
        // toLowerCase throws.
        assert item != null;

        String relativePath = "";

        String md5 =(String)item.get("md5");

        if (relativePath == null)
            relativePath = "error.mp4";

        String dest_path = m_downloadPath + "/" + relativePath;
        dest_path = com.mivania.smedia.Common.Str.fixPathEnd(dest_path);
        return (dest_path + md5.toLowerCase() + ".mp4");
    }

    /**
     * Cancels every task first, so each one releases its power lock and broadcasts a cancellation,
     * then empties the downloads folder. Any exception is printed and swallowed.
     */
    public void clear() {
        try {
            cancelAllTask();
            FileUtils.cleanDirectory(new File(m_downloadPath));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing final file always wins as DOWNLOADED_T. Otherwise an item with no task gives
     * NONE_T, and an item with a task is decided by the library's query code.
     */
    public TaskStatus fileStatus(Map item) {
        assert item != null;

        String fpath = null;
        fpath = filePath(item);
        File file = new File(fpath);
        if (file.exists()) {
            return TaskStatus.DOWNLOADED_T;
        }

        String md5 = (String)item.get("md5");
        Task task = m_taskSet.get(md5);

        if (task == null)
            return TaskStatus.NONE_T;

        // status codes reported by ThinDownloadManager.query
        int stat = m_downloadManager.query(task.task_id);
        // Code 1 maps to PENDING_T; codes 2, 8, 4 and 128 map to DOWNLOADING_T; code 16 maps to
        // DOWNLOADED_T. Code 32 and any other code fall back to the task's own stat, which is
        // FAILED_T after onDownloadFailed and NONE_T otherwise.
        if (stat == 1)
            return TaskStatus.PENDING_T;
        else if (stat == 2 ||
                stat == 8 ||
                stat == 4 ||
                stat == 128)
            return TaskStatus.DOWNLOADING_T;
        else if (stat == 32)
            return task.stat;
        else if (stat == 16)
            return TaskStatus.DOWNLOADED_T;

        return task.stat;
    }

    /**
     * True while a task for the md5 is in the map. This includes failed tasks, because
     * onDownloadFailed keeps them. A missing md5 logs a warning and returns false.
     */
    public boolean hasItemTask(Map item) {
        assert item != null;

        String md5 =(String)item.get("md5");
        String relativePath = (String)item.get("relativePath");
        if (md5 == null) {
            Common.Debug.w("invalid item : %s", relativePath);
            return false;
        }

        Task task = m_taskSet.get(md5);
        if (task != null)
            return true;

        return false;
    }

    /**
     * The only path that removes a failed task from the map, so downloadItem keeps refusing a
     * failed item until this is called. Returns false when no task exists.
     */
    public boolean cancelTask(Map item) {
        assert item != null;

        String md5 =(String)item.get("md5");
        Task task = m_taskSet.get(md5);
        if (task == null)
            return false;

        m_downloadManager.cancel(task.task_id);
        m_taskSet.remove(md5);
        // a failed task has released already
        if (task.stat != TaskStatus.FAILED_T)
            Common.getInstance().getPowerManager().release();

        Intent intent = new Intent();
        intent.setAction(Common.getInstance().getNotifyTag());
        intent.putExtra("name", NOTI_DOWNLOAD_CANCELLED);
        intent.putExtra("md5", md5);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(Common.getInstance().getContext());
        localBroadcastManager.sendBroadcast(intent);

        return true;
    }

    public void cancelAllTask() {
        // iterate over a copy, cancelTask removes entries from m_taskSet
        for (Map.Entry<String, Task> entry : new ArrayList<Map.Entry<String, Task>>(m_taskSet.entrySet())) {
            Task task = entry.getValue();
            cancelTask(task.item);
        }
    }

    /**
     * Returns null when no task is queued for the item; the item itself must be non-null.
     */
    public Task getTask(Map item) {
        String md5 =(String)item.get("md5");
        Task task = m_taskSet.get(md5);
        return task;
    }

    /**
     * Returns null rather than an empty array when there are no tasks; the order follows HashMap
     * iteration.
     */
    public Task[] allTasks() {
        if (m_taskSet.size() == 0)
            return null;

        Task[] items = new Task[m_taskSet.size()];
        int cnt = 0;
        for (Map.Entry<String, Task> entry : m_taskSet.entrySet()) {
            Task task = entry.getValue();
            items[cnt] = task;
            cnt++;
        }
        return items;
    }

    /**
     * Returns false for a missing md5, a non-NONE status or an already queued task. Otherwise it
     * records the task, acquires the power lock and queues a request with credentials, the default
     * retry policy, HIGH priority and this object as listener.
     */
    public boolean downloadItem(Map item, String url, String user, String pwd) {
        assert item != null;
        assert url != null;

        String md5 =(String)item.get("md5");
        String relativePath = (String)item.get("relativePath");
        if (md5 == null) {
            Common.Debug.w("invalid item : %s", relativePath);
            return false;
        }

        //check already exist
        TaskStatus stat = fileStatus(item);
        // A failed task still in the map normally yields a status other than NONE_T, so it is
        // rejected here.
        if (stat != TaskStatus.NONE_T) {
            Common.Debug.w("%s already existed", relativePath);
            return false;
        }

        //check task already in queue
        if (hasItemTask(item)) {
            Common.Debug.w("this item %s is already in download queue", relativePath);
            return false;
        }


        Task task = new Task();
        task.item = item;
        task.url = url;
        task.stat = TaskStatus.NONE_T;
        task.dest_path = m_downloadTempPath + "/" + md5 + ".mp4";

        Uri download_uri = Uri.parse(url);
        Uri dest_uri = Uri.parse(task.dest_path);
        DownloadRequest downloadRequest = new DownloadRequest(download_uri);
        downloadRequest.setAuthorization(user, pwd);
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy());
        downloadRequest.setDestinationURI(dest_uri);
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
        downloadRequest.setStatusListener(this);

        // The map entry is stored before the request is queued, and the callbacks locate it
        // through task_id.
        m_taskSet.put(md5, task);
        // Each acquire here is matched by a release in onDownloadComplete, onDownloadFailed or
        // cancelTask.
        Common.getInstance().getPowerManager().acquire();

        // The id returned by add is the one that query, cancel and findCurrentTaskByID match
        // against.
        int task_id = m_downloadManager.add(downloadRequest);
        task.task_id = task_id;

        Map attr = new HashMap<String, String>();
        attr.put("path", relativePath);
        Common.logEvent(Common.UMENGEvent.DOWNLOAD, attr);
        return true;
    }

    /**
     * Both load and save return true without reading or writing anything, so tasks exist only in
     * memory.
     */
    public boolean load(Context ctx) {
        return true;
    }

    public boolean save() {
        return true;
    }

    /**
     * Creates the instance on first call; that constructor also creates both folders.
     */
    public static DownloadManager getInstance() {
        if (m_instance == null)
            m_instance = new DownloadManager();
        return m_instance;
    }

    /**
     * Values of the "name" extra in broadcasts whose action is the notify tag.
     */
    public static final String NOTI_DOWNLOAD_FINISHED = "NOTI_DOWNLOAD_FINISHED";
    public static final String NOTI_DOWNLOAD_FAILED = "NOTI_DOWNLOAD_FAILED";
    public static final String NOTI_DOWNLOAD_CANCELLED = "NOTI_DOWNLOAD_CANCELLED";

    /**
     * Linear search by library id; returns null once the task has left the map, for example after
     * a cancel.
     */
    protected Task findCurrentTaskByID(int task_id) {
        for (Map.Entry<String, Task> entry : m_taskSet.entrySet()) {
            Task task = entry.getValue();
            if (task.task_id == task_id)
                return task;
        }
        return null;
    }

    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) {
        // Moves the temp file to filePath, creating the parent folder if needed. It then drops the
        // task, releases the power lock and broadcasts FINISHED.
        int task_id = downloadRequest.getDownloadId();
        final Task current_task = findCurrentTaskByID(task_id);
        if (current_task == null) {
            Common.Debug.w("not found this DownloadRequest");
            return;
        }

        String md5 =(String)current_task.item.get("md5");
        File src = new File(current_task.dest_path);
        File dest = new File(filePath(current_task.item));

        // Any previous final file is removed first, so the rename replaces it.
        if (dest.exists())
            dest.delete();

        File dest_parent = new File(dest.getParent());
        if (!dest_parent.exists())
            dest_parent.mkdirs();

        src.renameTo(dest);

        m_taskSet.remove(md5);

        Common.getInstance().getPowerManager().release();

        Intent intent = new Intent();
        intent.setAction(Common.getInstance().getNotifyTag());
        intent.putExtra("name", NOTI_DOWNLOAD_FINISHED);
        intent.putExtra("md5", md5);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(Common.getInstance().getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
        // The partial temp file is deleted through the request's own destination, even when no
        // matching task is found.
        int task_id = downloadRequest.getDownloadId();
        Uri dest_uri = downloadRequest.getDestinationURI();
        String dest_path = dest_uri.getPath();
        File f = new File(dest_path);
        f.delete();

        final Task current_task = findCurrentTaskByID(task_id);
        if (current_task == null) {
            Common.Debug.w("not found this DownloadRequest");
            return;
        }

        // The task stays in the map marked FAILED_T. Its power lock is released here, which is why
        // cancelTask skips the release for failed tasks.
        current_task.stat = TaskStatus.FAILED_T;
        String md5 =(String)current_task.item.get("md5");

        Common.getInstance().getPowerManager().release();

        Intent intent = new Intent();
        intent.setAction(Common.getInstance().getNotifyTag());
        intent.putExtra("name", NOTI_DOWNLOAD_FAILED);
        intent.putExtra("md5", md5);
        intent.putExtra("error", errorMessage);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(Common.getInstance().getContext());
        localBroadcastManager.sendBroadcast(intent);

        Map attr = new HashMap<String, String>();
        attr.put("path", current_task.getRelativePath());
        Common.logEvent(Common.UMENGEvent.DOWNLOAD_FAILED, attr);
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
        // Stores the counts that getProgress reads later, then logs them with the item's
        // relativePath.
        int task_id = downloadRequest.getDownloadId();
        final Task current_task = findCurrentTaskByID(task_id);
        if (current_task == null) {
            Common.Debug.w("not found this DownloadRequest");
            return;
        }

        String relativePath = (String)current_task.item.get("relativePath");
        current_task.totalBytes = (int)totalBytes;
        current_task.downloadedBytes = (int)downloadedBytes;
        Common.Debug.d("task : %s, %d,%d", relativePath, current_task.downloadedBytes,
                current_task.totalBytes);
    }
}
