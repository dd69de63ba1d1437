// Stand-in for the thin downloadmanager library's DownloadRequest (com.thin.downloadmanager, not
// served by any registry): one download of a URL to a local file, as DownloadManager builds it.
package com.thin.downloadmanager;

import android.net.Uri;

import okhttp3.Call;

public class DownloadRequest {

    public enum Priority {
        HIGH,
    }

    Uri m_uri = null;
    Uri m_destinationURI = null;
    String m_user = null;
    String m_pwd = null;
    DefaultRetryPolicy m_retryPolicy = new DefaultRetryPolicy();
    Priority m_priority = null;
    DownloadStatusListener m_statusListener = null;

    // set by ThinDownloadManager
    int m_downloadId = 0;
    volatile int m_status = 0;
    volatile boolean m_cancelled = false;
    volatile Call m_call = null;

    public DownloadRequest(Uri uri) {
        m_uri = uri;
    }

    // HTTP Basic credentials, sent when user is given
    public void setAuthorization(String user, String pwd) {
        m_user = user;
        m_pwd = pwd;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        m_retryPolicy = retryPolicy;
    }

    // a file path (Uri.parse of an absolute path) or a file:// URI
    public void setDestinationURI(Uri destinationURI) {
        m_destinationURI = destinationURI;
    }

    public void setPriority(Priority priority) {
        m_priority = priority;
    }

    public void setStatusListener(DownloadStatusListener statusListener) {
        m_statusListener = statusListener;
    }

    public int getDownloadId() {
        return m_downloadId;
    }

    public Uri getDestinationURI() {
        return m_destinationURI;
    }
}
