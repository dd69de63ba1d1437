// Stand-in for the thin downloadmanager library's DownloadStatusListener (com.thin.downloadmanager,
// not served by any registry): the callbacks com.mivania.mediaclassicbase.DownloadManager implements.
package com.thin.downloadmanager;

/**
 * Called on the main thread; none is called after the request is cancelled.
 */
public interface DownloadStatusListener {

    void onDownloadComplete(DownloadRequest downloadRequest);

    // errorCode is the HTTP status for an answer of 400 or more, -1 when no answer came
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    // totalBytes is -1 while the length is unknown; progress is in percent
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
