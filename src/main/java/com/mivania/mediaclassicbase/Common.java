/*
 * Holds app-wide configuration in one lazily created Common instance and groups static helpers
 * that read it back through getInstance(). Host code first stores a Context and values such as
 * URLs, keys, default data and resource IDs through the setters. Default builds a directory tree
 * under the app's storage and seeds cached index and ad-info files from the stored default bytes.
 * Crypt and GZip turn network payloads into plain bytes, PowerManager holds wake and Wi-Fi locks
 * under its own count, and Debug and logEvent send messages to Logcat and MobclickAgent. Most
 * helpers dereference the stored Context, so setContext must run before them.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

class Common {

    private static Common m_instance = null;

    private Context m_context = null;

    /**
     * Atomic so that concurrent callers of getUniqueID each get a distinct value, starting at 0.
     */
    private AtomicInteger m_uni_id = new AtomicInteger(0);

    private Bitmap m_noCoverBitmap;
    /**
     * Bytes written to the cached adinfo.dat whenever getADInfoDataPath finds that file missing or
     * older than the installed package.
     */
    private byte[] m_adinfoDefaultData = null;
    /**
     * Bytes written to the cached index.enc under the same rule, by getIndexDataPath.
     */
    private byte[] m_indexDefaultData = null;
    private String m_channel_id = "";
    private int m_logoBitmapResId = 0;
    private String m_UMENGKEY = "";
    private String m_INDEXURL = "";
    private String m_adinfoURL = "";
    private String m_policyURL = "";
    private String m_recommendsURL = "";
    /**
     * Logcat tag used by Debug; setAppTag replaces it only with a non-empty value.
     */
    private String m_appTag = "com.mivania.mediaclassicbase-TAG";
    private int m_menuBackgroundRes = 0;
    private int m_toolbarColorRes = 0;
    private String m_appName = "";

    private Common() {}

    public static class OS {
        /**
         * Reads two system properties through reflection, because android.os.SystemProperties is
         * not public API. It returns true when the VM name contains "lemur" in any case, or when
         * ro.yunos.version is non-blank. It returns false when the VM name could not be read,
         * including when reflection throws.
         */
        public static boolean isYunOS() {
            String version = null;
            String vmName = null;
            try {
                Method m = Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class});
                version = (String) m.invoke(null, "ro.yunos.version");
                vmName = (String) m.invoke(null, "java.vm.name");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null == vmName) {
                return false;
            } else if (vmName.toLowerCase().contains("lemur")) {
                return true;
            } else if (null != version && version.trim().length() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static class GZip {
        /**
         * Inflates a whole gzip buffer into memory and returns it. A malformed stream or other I/O
         * failure is rethrown wrapped in a RuntimeException, so callers never see a partial
         * result.
         */
        public static byte[] uncompress(byte[] contentBytes) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(contentBytes)), out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }
    }

    public static class Crypt {
        /**
         * Splits the input into IV and ciphertext and decrypts it with AES-CBC. For example, a
         * 48-byte input gives a 16-byte IV and 32 bytes of ciphertext. Inputs shorter than 16
         * bytes, and any cipher failure such as bad padding, yield null rather than an exception.
         */
        static byte[] decryptNetData(byte[] input) {
            assert input != null;
            // The first 16 bytes are the IV, the rest is the AES-CBC payload
            if (input.length >= 16) {
                try {
                    byte[] iv = Arrays.copyOfRange(input, 0, 16);
                    byte[] input_data = Arrays.copyOfRange(input, 16, input.length);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    // 256-bit AES key; set the real key here
                    byte[] netDataKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(netDataKey, "AES"), new IvParameterSpec(iv));
                    byte[] decrypted = cipher.doFinal(input_data);

                    return decrypted;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Analytics event IDs; toString returns the event name sent to MobclickAgent, so CLICK_BANNER
     * is logged as "ClickBannerAD".
     */
    public enum UMENGEvent {

        CLICK_BANNER("ClickBannerAD"),
        CLICK_INST("ClickInstAD"),
        DOWNLOAD("Download"),
        DOWNLOAD_FAILED("DownloadFailed"),
        PLAY("Play"),
        PLAY_FAILED("PlayFailed"),
        SHOW_INSTAD("ShowInstAD"),
        LOAD_INSTAD_FAILED("LoadInstADFailed"),
        SHOW_SPLASHAD("ShowSplashAD"),
        CLICK_SPLASHAD("ClickSplashAD"),
        USING_AUTOSTOP("UsingAutoStop"),
        SHOW_VIEW("ShowView"),
        CLICK_RECOMMENDAPP("ClickRecommendApp")
        ;

        private final String m_str;

        private UMENGEvent(String text) {
            this.m_str = text;
        }

        @Override
        public String toString() {
            return m_str;
        }

    }

    public void setAppName(String name) { m_appName = name; }

    public String appName() { return m_appName; }

    /**
     * Null or empty input is ignored, which keeps the previous tag.
     */
    public void setAppTag(String str) { if (null != str && !str.isEmpty()) m_appTag = str; }

    public String getAppTag() { return m_appTag; }

    public void setUmengKey(String key) { m_UMENGKEY = key; }

    public String getUmengKey() { return m_UMENGKEY; }

    public void setIndexURL(String url) { m_INDEXURL = url; }

    public String getIndexURL() { return m_INDEXURL; }

    public void setADInfoURL(String url) { m_adinfoURL = url; }

    public String adInfoURL() { return m_adinfoURL; }

    public void setPolicyURL(String url) { m_policyURL = url; }

    public String policyURL() { return m_policyURL; }

    public void setRecommendsURL(String url) { m_recommendsURL = url; }

    public String recommendsURL() { return m_recommendsURL; }

    public void setImageNoCover(Bitmap nocover) { m_noCoverBitmap = nocover; }

    public Bitmap imageNoCover() { return m_noCoverBitmap; }

    public void setImageLogoResId(int id) { m_logoBitmapResId = id; }

    public int imageLogoId() { return m_logoBitmapResId; }

    public void setChannelID(String cid) { m_channel_id = cid; }

    public String channelID() { return m_channel_id; }

    public void setADInfoData(byte[] data) { m_adinfoDefaultData = data; }

    public byte[] getADInfoData() { return m_adinfoDefaultData; }

    public void setIndexData(byte[] data) { m_indexDefaultData = data; }

    public byte[] getIndexData() { return m_indexDefaultData; }

    /**
     * Built from the package name, so it is just ".TAG" while no Context is set.
     */
    public String getNotifyTag() { return (getPackageName() + ".TAG"); }

    public void setMenuBackgroundImageResources(int res) { m_menuBackgroundRes = res; }

    public int menuBackgroundImageResources() { return m_menuBackgroundRes; }

    public void setUIToolbarColorResource(int color_res) { m_toolbarColorRes = color_res; }

    public int uiToolbarColorResource() { return m_toolbarColorRes; }

    public void setContext(Context ctx) {
        m_context = ctx;
    }

    public Context getContext() { return m_context; }

    /**
     * Returns the counter value before incrementing, so the first call returns 0, the next 1, and
     * so on.
     */
    public int getUniqueID() {
        int ret = m_uni_id.getAndIncrement();
        return ret;
    }

    /**
     * Appends "-tag" to a fresh unique ID, for example "0-tag" on the first call.
     */
    public String getUniqueTag() {
        int r = getUniqueID();
        return (String.valueOf(r) + "-tag");
    }

    /**
     * Looks up this package's PackageInfo with GET_META_DATA and returns only its versionName. A
     * NameNotFoundException is printed and not rethrown.
     */
    public String getVersion() {
        PackageInfo pi = null;
        try {
            pi = m_context.getPackageManager().getPackageInfo(
                    getInstance().getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /** version Code */
        final int versionCode = pi.versionCode;
        /** version Name */
        final String versionName = pi.versionName;
        final String packageName = pi.packageName;
        return versionName;
    }

    /**
     * Returns "" instead of failing when no Context has been set yet.
     */
    public String getPackageName() { return m_context == null ? "" : m_context.getPackageName(); }

    /**
     * Returns "" if the package lookup throws for any reason.
     */
    public String getPackageVersion() {
        String versionName = "";
        try {
            versionName = m_context.getPackageManager()
                    .getPackageInfo(m_context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns 0 if the package lookup throws for any reason.
     */
    public int getPackageVersionCode() {
        int versionCode = 0;
        try {
            versionCode = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Sends the event's display name and attributes to MobclickAgent. Exceptions are printed and
     * swallowed, so an analytics failure never reaches the caller.
     */
    public static void logEvent(UMENGEvent event_id, Map<String, String> attr) {
        try {
            MobclickAgent.onEvent(Common.getInstance().getContext(), event_id.toString(), attr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Screen {
        /**
         * Converts pixels to density-independent units by dividing by density: 1080 px at density
         * 3.0 gives 360 dp.
         */
        public static float getScreenDPWidth() {
            DisplayMetrics displayMetrics = getInstance().getContext().getResources().getDisplayMetrics();
            return displayMetrics.widthPixels / displayMetrics.density;
        }

        public static float getScreenDPHeight() {
            DisplayMetrics displayMetrics = getInstance().getContext().getResources().getDisplayMetrics();
            return displayMetrics.heightPixels / displayMetrics.density;
        }
    }

    public static class Default {

        /**
         * Uses the external files directory when available, otherwise internal files, and appends
         * the package name as a subfolder, creating it if needed. Returns null only when both
         * storage locations are null. Every other Default path is built on this root.
         */
        public static  String getHomeDirectory(){
            String s = null;
            File storage = getInstance().getContext().getExternalFilesDir(null);
            if (null == storage) storage = getInstance().getContext().getFilesDir();
            if (null != storage) {
                File file = new File(storage.getPath() + "/" + getInstance().getPackageName());
                if (!file.exists()) {
                    file.mkdirs();
                }
                s = file.getPath();
            }

            return s;
        }

        public static String getDocumentsDirectory() {
            String homePath = getHomeDirectory();
            String path = homePath + "/Documents";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return path;
        }

        /**
         * Unlike its sibling helpers, this only builds the path under Documents and does not
         * create the Downloads folder.
         */
        public static String getDownloadsDirectory() {
            String dctDirPath = getDocumentsDirectory();
            String path = dctDirPath + "/Downloads";
            return path;
        }

        public static String getLibraryDirectory() {
            String homePath = getHomeDirectory();
            String path = homePath + "/Library";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return path;
        }

        public static String getSettingsDirectory() {
            String homePath = getHomeDirectory();
            String path = homePath + "/Settings";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return path;
        }

        public static String getCacheDirectory() {
            String homePath = getHomeDirectory();
            String path = homePath + "/Temp";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return path;
        }

        /**
         * Prefers the system cache directory plus a package-named subfolder. If the cache
         * directory is null, it falls back to Temp/tmp under the home directory. The chosen folder
         * is created if absent.
         */
        public static String getTempDirectory() {
            File outputDir = getInstance().getContext().getCacheDir();
            if (null == outputDir) {
                String path = getCacheDirectory() + "/tmp";
                outputDir = new File(path);
            } else {
                String path = outputDir.getPath() + "/" + getInstance().getPackageName();
                outputDir = new File(path);
            }
            if (!outputDir.exists()) {
                try {
                    outputDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return outputDir.getPath();
        }

        /**
         * Returns the path of Temp/Index/index.enc, making sure a file exists there first. A
         * cached file is treated as stale and deleted when the installed package file's
         * modification time is newer, for example after an update. A missing or stale file is
         * recreated from getIndexData(). Failures are printed, and the path is returned
         * regardless.
         */
        public static String getIndexDataPath() {
            String cachePath = getCacheDirectory();
            String indexDirPath = cachePath + "/Index";
            String indexPath = indexDirPath + "/index.enc";
            File indexFile = new File(indexPath);
            // Drop the cached copy if the app was installed/updated after it was written
            try {
                if (indexFile.exists()) {
                    PackageManager pm = getInstance().getContext().getPackageManager();
                    String packageName = getInstance().getContext().getPackageName();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    String appFile = appInfo.sourceDir;
                    long installed_time = new File(appFile).lastModified();
                    long indexfile_time = indexFile.lastModified();
                    // Strict comparison: a cached file written at the same millisecond as the
                    // package file is kept.
                    if (installed_time > indexfile_time) {
                        indexFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked again after the staleness test, so a file deleted just above is rewritten in
            // the same call.
            if (!indexFile.exists()) {
                File indexDirFile = new File(indexDirPath);
                if (!indexDirFile.exists())
                    indexDirFile.mkdirs();
                try {
                    byte[] data = getInstance().getIndexData();
                    indexFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(indexFile);
                    try {
                        out.write(data);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return indexPath;
        }

        /**
         * Same flow as getIndexDataPath, but for Temp/ADInfo/adinfo.dat seeded from
         * getADInfoData().
         */
        public static String getADInfoDataPath() {
            String cachePath = getCacheDirectory();
            String adinfoDirPath = cachePath + "/ADInfo";
            String adinfoFilePath = adinfoDirPath + "/adinfo.dat";
            File adinfoFile = new File(adinfoFilePath);
            // Drop the cached copy if the app was installed/updated after it was written
            try {
                if (adinfoFile.exists()) {
                    PackageManager pm = getInstance().getContext().getPackageManager();
                    String packageName = getInstance().getContext().getPackageName();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    String appFile = appInfo.sourceDir;
                    long installed_time = new File(appFile).lastModified();
                    long indexfile_time = adinfoFile.lastModified();
                    if (installed_time > indexfile_time) {
                        adinfoFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!adinfoFile.exists()) {
                File adinfoDirFile = new File(adinfoDirPath);
                if (!adinfoDirFile.exists()) adinfoDirFile.mkdirs();

                try {
                    byte[] data = getInstance().getADInfoData();
                    adinfoFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(adinfoFile);
                    try {
                        out.write(data);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return adinfoFilePath;
        }

        /**
         * Returns Temp/Cover under the home directory, creating it if absent.
         */
        public static String getCoverCachePath() {
            String cachePath = getCacheDirectory();
            String coverPath = cachePath + "/Cover";

            File f = new File(coverPath);
            if (!f.exists()) {
                try {
                    f.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return coverPath;
        }
    }

    /**
     * Holds a partial wake lock and a Wi-Fi lock together under a single count. Both system locks
     * are set to be non-reference-counted, so the counting here decides when they are really taken
     * and dropped.
     */
    public static class PowerManager {

        private android.os.PowerManager.WakeLock	m_wakeLock = null;
        private WifiManager.WifiLock 				m_wifiLock = null;
        private int 				    m_lockCount = 0;

        public PowerManager() {
            // Uses the application context so the locks do not keep a shorter-lived Context alive.
            m_wakeLock = ((android.os.PowerManager) Common.getInstance().getContext().getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "PlayerService.WakeLock.tag");
            m_wakeLock.setReferenceCounted(false);

            m_wifiLock = ((WifiManager)Common.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("PlayerService.WifiLock.tag");
            m_wifiLock.setReferenceCounted(false);
        }

        /**
         * Only the first acquire from a zero count takes the system locks; later calls just raise
         * the count. For example, two acquires leave the count at 2 with each lock taken once.
         */
        public void acquire() {
            synchronized (this) {
                if (m_lockCount <= 0) {
                    m_wakeLock.acquire();
                    m_wifiLock.acquire();
                    m_lockCount = 1;
                } else {
                    m_lockCount += 1;
                }
            }
        }

        /**
         * Each release lowers the count, and the system locks are released only when it reaches 0.
         * Continuing the example, the first release leaves 1 and the second frees both locks.
         * Extra releases at 0 leave the count at 0 and do nothing else.
         */
        public void release() {
            synchronized (this) {
                if (m_lockCount <= 0) {
                    m_lockCount = 0;
                } else {
                    m_lockCount -= 1;
                    if (m_lockCount == 0) {
                        m_wakeLock.release();
                        m_wifiLock.release();
                    }
                }
            }
        }

    }

    public static class Debug {
        public enum Level {
            DEBUG,
            MESSAGE,
            WARNING,
            ERROR
        }

        /**
         * DEBUG messages are dropped, MESSAGE maps to Log.i, ERROR to Log.e, and WARNING falls to
         * the default branch, Log.w. All use the current app tag.
         */
        public static void log(Level level, String msg) {
            switch (level) {
                case DEBUG:
                    break;
                case ERROR:
                    Log.e(Common.getInstance().getAppTag(), msg);
                    break;
                case MESSAGE:
                    Log.i(Common.getInstance().getAppTag(), msg);
                    break;
                default:
                    Log.w(Common.getInstance().getAppTag(), msg);
                    break;
            }
        }

        /**
         * Formats with String.format before the level is checked, so a bad format string throws
         * even at DEBUG level, where nothing is printed.
         */
        public static void log(Level level, String format, Object... args) {
            String s = String.format(format, args);
            log(level, s);
        }

        public static void d(String format, Object... args) {
            String s = String.format(format, args);
            log(Level.DEBUG, s);
        }

        public static void m(String format, Object... args) {
            String s = String.format(format, args);
            log(Level.MESSAGE, s);
        }

        public static void w(String format, Object... args) {
            String s = String.format(format, args);
            log(Level.WARNING, s);
        }

        public static void e(String format, Object... args) {
            String s = String.format(format, args);
            log(Level.ERROR, s);
        }
    }

    /**
     * Creates the instance on first call without synchronization, so the first call should come
     * from a single thread.
     */
    public static Common getInstance() {
        if (null == m_instance) {
            m_instance = new Common();
        }
        return m_instance;
    }

    private PowerManager m_pm = null;
    /**
     * Lazily creates one shared PowerManager, so all callers share its lock count. Its constructor
     * reads the Context, so setContext must be called before this.
     */
    public PowerManager getPowerManager() {
        if (m_pm == null) {
            m_pm = new PowerManager();
        }
        return m_pm;
    }

}
