// Stand-in for the thin downloadmanager library's ThinDownloadManager (com.thin.downloadmanager, not
// served by any registry): downloads requests over HTTP with OkHttp on a pool of threads, writes
// each to its destination and calls its listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ThinDownloadManager {

    // status codes returned by query
    private static final int STATUS_PENDING = 1;
    private static final int STATUS_STARTED = 2;
    private static final int STATUS_CONNECTING = 4;
    private static final int STATUS_RUNNING = 8;
    private static final int STATUS_SUCCESSFUL = 16;
    private static final int STATUS_FAILED = 32;
    private static final int STATUS_NOT_FOUND = 64;
    private static final int STATUS_RETRYING = 128;

    private ExecutorService m_executor = null;
    private OkHttpClient m_client = new OkHttpClient();
    private Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private Map<Integer, DownloadRequest> m_requests = new ConcurrentHashMap<Integer, DownloadRequest>();
    private int m_nextId = 1;

    // requests beyond threadPoolSize wait in order, pending
    public ThinDownloadManager(int threadPoolSize) {
        m_executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ThinDownloadManager");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Queues the request and returns its id, which is also set on the request.
     */
    public int add(final DownloadRequest request) {
        int id;
        synchronized (this) {
            id = m_nextId++;
        }
        request.m_downloadId = id;
        request.m_status = STATUS_PENDING;
        m_requests.put(id, request);
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return id;
    }

    /**
     * Stops the download and deletes its partial file; its listener hears nothing more and
     * query answers "not found" from now on.
     */
    public void cancel(int downloadId) {
        DownloadRequest request = m_requests.remove(downloadId);
        if (request == null)
            return;

        request.m_cancelled = true;
        Call call = request.m_call;
        if (call != null)
            call.cancel();
    }

    public int query(int downloadId) {
        DownloadRequest request = m_requests.get(downloadId);
        if (request == null)
            return STATUS_NOT_FOUND;
        return request.m_status;
    }

    private void download(DownloadRequest request) {
        if (request.m_cancelled)
            return;

        request.m_status = STATUS_STARTED;
        File dest = new File(request.m_destinationURI.getPath());
        // The timeout stays the same on every retry, unlike the library, whose DefaultRetryPolicy
        // grows it by the backoff multiplier after each failed attempt.
        int timeout = request.m_retryPolicy.m_timeoutMs;
        for (int attempt = 0; ; attempt++) {
            request.m_status = (attempt == 0) ? STATUS_CONNECTING : STATUS_RETRYING;
            try {
                downloadOnce(request, dest, timeout);
                return;
            } catch (IOException e) {
                if (request.m_cancelled) {
                    dest.delete();
                    return;
                }
                if (attempt >= request.m_retryPolicy.m_maxRetries) {
                    postFailed(request, -1, e.toString());
                    return;
                }
            } catch (IllegalArgumentException e) {
                // not an http(s) URL
                postFailed(request, -1, e.toString());
                return;
            }
        }
    }

    private void downloadOnce(DownloadRequest request, File dest, int timeout) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.m_uri.toString());
        if (request.m_user != null && request.m_user.length() > 0)
            builder.header("Authorization",
                    Credentials.basic(request.m_user, request.m_pwd == null ? "" : request.m_pwd));

        OkHttpClient client = m_client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(builder.build());
        request.m_call = call;
        // cancel() sets the flag before it reads m_call, so one of the two sees the other
        if (request.m_cancelled)
            throw new IOException("Canceled");

        Response response = call.execute();
        try {
            if (!response.isSuccessful()) {
                postFailed(request, response.code(), response.code() + " " + response.message());
                return;
            }

            request.m_status = STATUS_RUNNING;
            ResponseBody body = response.body();
            long total = body.contentLength();
            long downloaded = 0;
            int lastProgress = -1;
            InputStream input = body.byteStream();
            OutputStream output = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    downloaded += count;
                    int progress = (total > 0) ? (int)(downloaded * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        postProgress(request, total, downloaded, progress);
                    }
                }
            } finally {
                output.close();
            }
        } finally {
            response.close();
        }

        if (request.m_cancelled)
            throw new IOException("Canceled");
        postComplete(request);
    }

    private void postComplete(final DownloadRequest request) {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.m_cancelled)
                    return;
                request.m_status = STATUS_SUCCESSFUL;
                request.m_statusListener.onDownloadComplete(request);
            }
        });
    }

    private void postFailed(final DownloadRequest request, final int errorCode, final String errorMessage) {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.m_cancelled)
                    return;
                request.m_status = STATUS_FAILED;
                request.m_statusListener.onDownloadFailed(request, errorCode, errorMessage);
            }
        });
    }

    private void postProgress(final DownloadRequest request, final long totalBytes,
                              final long downloadedBytes, final int progress) {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.m_cancelled)
                    return;
                request.m_statusListener.onProgress(request, totalBytes, downloadedBytes, progress);
            }
        });
    }
}
