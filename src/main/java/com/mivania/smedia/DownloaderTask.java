/*
 * Describes a file download, where the base class always reports an idle, empty task and create
 * picks a concrete subclass from the URL's protocol. Only smb URLs get a task: SMBTask, which
 * forwards its calls to native functions through a handle that start creates and stop destroys.
 * While no handle is held, the getters that read native state return empty or zero, and reset,
 * tickCount and cleanup do nothing. The URL, user, password and destination path are kept on the
 * Java side and are readable at any time.
 */
package com.mivania.smedia;

public class DownloaderTask {
    /**
     * Status codes for getStatus; the base class, and an SMBTask without a handle, report NONE_T.
     */
    public static final int NONE_T = 0;
    public static final int DOWNLOADING_T = 1;
    public static final int DOWNLOADED_T = 2;
    public static final int CANCELLED_T = 3;
    public static final int FAILED_T = 4;

    public String getFileName() { return ""; }
    public int getStatus() { return NONE_T; }
    public String getDestPath() { return ""; }
    public String getUrl() { return ""; }
    public String getUser() { return ""; }
    public String getPassword() { return ""; }

    public boolean start(boolean isResumed) { return false; }
    public void stop() { }
    public boolean isStarted() { return false; }
    void reset() { }
    public double getDownloadRate() { return 0f; }
    public double getProgress() { return 0f; }
    public long getDownloadedSize() { return 0; }
    public long getTotalSize() { return 0; }
    public void tickCount() { }
    public void cleanup() { }

    /**
     * Returns null when the URL or destination path is null or empty, or when the protocol is not
     * smb; each check breaks out of the do/while(false) to the single return.
     */
    static public DownloaderTask create(String url, String user, String pwd, String destpath) {
        DownloaderTask task = null;
        do {
            if(url == null || url.length() == 0) {
                Log.d("invalid url : %s", url);
                break;
            }

            if(destpath == null || destpath.length() == 0) {
                Log.d("invalid dest path : %s", destpath);
                break;
            }

            FSInterface.FSIDirectoryItem fs_item = new FSInterface.FSIDirectoryItem(url);
            // Credentials are replaced as a pair: user "guest" with a null password becomes "" and
            // "", so the user name is dropped too.
            if(user == null || pwd == null) {
                user = "";
                pwd = "";
            }

            if(fs_item.isProtocol("smb"))
                task = new SMBTask(url, user, pwd, destpath);
            else
                Log.d("not support this protocl : %s", url);
        } while(false);

        return task;
    }

    /**
     * m_hdl is the native task handle, with 0 meaning none has been created; start, stop and every
     * native-backed getter key on it.
     */
    public static class SMBTask extends DownloaderTask {
        public SMBTask(String url, String user, String pwd, String dest_path) {
            m_url = url;
            m_user = user;
            m_pwd = pwd;
            m_destPath = dest_path;
            m_hdl = 0;
        }

        /**
         * Calls stop so that a task collected while still holding a handle releases its native
         * task; any throwable is printed rather than rethrown.
         */
        @Override
        public void finalize() {
            try {
                stop();
                super.finalize();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getFileName() { return m_hdl == 0 ? "" : smb_task_get_filename(m_hdl); }

        @Override
        public int getStatus() { return m_hdl == 0 ? NONE_T : smb_task_get_status(m_hdl); }

        @Override
        public String getDestPath() { return m_destPath; }

        @Override
        public String getUrl() { return m_url; }

        @Override
        public String getUser() { return m_user; }

        @Override
        public String getPassword() { return m_pwd; }

        @Override
        void reset() {
            if(m_hdl != 0)
                smb_task_reset(m_hdl);
        }

        @Override
        public double getDownloadRate() { return m_hdl == 0 ? 0 : smb_task_get_download_rate(m_hdl); }

        @Override
        public double getProgress() { return m_hdl == 0 ? 0 : smb_task_get_download_progress(m_hdl); }

        @Override
        public long getDownloadedSize() { return m_hdl == 0 ? 0 : smb_task_get_downloaded_size(m_hdl); }

        @Override
        public long getTotalSize() { return m_hdl == 0 ? 0 : smb_task_get_total_size(m_hdl); }

        @Override
        public void tickCount() {
            if(m_hdl != 0)
                smb_task_tickcount(m_hdl);
        }

        @Override
        public void cleanup() {
            if(m_hdl != 0)
                smb_task_cleanup(m_hdl);
        }

        /**
         * An already started task returns true without creating a second native task; otherwise
         * success requires both creating the handle and starting it.
         */
        @Override
        public boolean start(boolean isResumed) {
            boolean success = false;

            do {
                if(isStarted()) {
                    success = true;
                    break;
                }

                // The handle is stored before it is tested, so a successful create is kept in
                // m_hdl even if the start step below does not succeed.
                if((m_hdl = smb_task_create(m_url, m_user, m_pwd, m_destPath)) == 0)
                    break;

                if(!smb_task_start(m_hdl, isResumed))
                    break;

                success = true;
            } while(false);

            return success;
        }

        /**
         * The native task is stopped before it is destroyed, and the handle is zeroed so a
         * repeated stop, or the one in finalize, does nothing.
         */
        @Override
        public void stop() {
            if(isStarted()) {
                smb_task_stop(m_hdl);
                smb_task_destroy(m_hdl);
                m_hdl = 0;
            }
        }

        /**
         * Reports only whether a handle is held; the native started state is not queried.
         */
        @Override
        public boolean isStarted() {
            return m_hdl != 0;
        }

        private String m_url;
        private String m_user;
        private String m_pwd;
        private String m_destPath;
        private long m_hdl = 0;
    };

    /**
     * Each native call below except smb_task_create takes a handle returned by smb_task_create.
     */
    private static native long smb_task_create(String url, String user, String pwd, String dest_path);
    private static native void smb_task_destroy(long hdl);
    private static native boolean smb_task_start(long task, boolean isResumed);
    private static native void smb_task_stop(long task);
    private static native void smb_task_cleanup(long task);
    private static native boolean smb_task_is_started(long task);
    private static native void smb_task_tickcount(long task);
    private static native String smb_task_get_url(long task);
    private static native String smb_task_get_user(long task);
    private static native String smb_task_get_password(long task);
    private static native String smb_task_get_dest_path(long task);
    private static native String smb_task_get_filename(long task);
    private static native int smb_task_get_status(long task);
    private static native double smb_task_get_download_rate(long task);
    private static native double smb_task_get_download_progress(long task);
    private static native long smb_task_get_downloaded_size(long task);
    private static native long smb_task_get_total_size(long task);
    private static native void smb_task_reset(long task);
}
