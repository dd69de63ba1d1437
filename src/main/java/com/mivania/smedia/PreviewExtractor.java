/*
 * Produces preview frames of video, either through a native extractor handle kept by an instance
 * or through static one-shot native calls. An instance is opened on a directory item and may be
 * given a video size, and queryPreview is then called per position. If the frame is ready it comes
 * back as a bitmap; otherwise an id comes back. onImageDone passes that id to the delegate on the
 * main thread, which can then fetch the frame with getImage, and close frees the handle. Native
 * frame data is packed three bytes per pixel in R, G, B order and converted to opaque ARGB.
 */
package com.mivania.smedia;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Dictionary;
import java.util.Hashtable;

public class PreviewExtractor
{
    /**
     * Holds either a finished bitmap with id 0, or a pending id with no bitmap.
     */
    public static class PreviewInfo {
        public Bitmap       m_bmp;
        public long         m_uniid;

        public PreviewInfo(Bitmap b) {
            m_bmp = b;
            m_uniid = 0;
        }

        public PreviewInfo(long uniid) {
            m_bmp = null;
            m_uniid = uniid;
        }
    }

    public interface Delegate {
        void onQueryDone(long uniid);
    }

    public PreviewExtractor() {
        m_hdl = 0;
        m_delegate = null;
    }

    /**
     * Posts to the main looper so the delegate runs on the UI thread; nothing is posted if no
     * delegate is set at call time.
     */
    protected void onImageDone(long uniid) {
        if (m_delegate != null) {
            Handler     handler = new android.os.Handler(Common.getInstance().getContext().getMainLooper());
            final long  final_pos = uniid;
            Runnable    runnable = new Runnable() {
                @Override
                public void run() {
                    m_delegate.onQueryDone(final_pos);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Fails if a handle is already open; close must be called before opening another item.
     */
    public boolean open(FSInterface.FSIDirectoryItem fsi) {
        if (isOpen()) {
            return false;
        }

        String  uri = fsi.path();
        String  user = "";
        String  pwd = "";
        boolean is_in_iso = fsi.isInISO();
        boolean is_audio = fsi.isAudio();
        boolean is_url = fsi.isURL();

        // Only video, audio and internet streams pass here. Audio and items inside an ISO are
        // still rejected further down, without a log message.
        if (! (fsi.isVideo() || fsi.isAudio() || fsi.isInternetStream(false))) {
            Log.w("player not supported this file : %s", fsi.extension());
            return false;
        }

        Dictionary  d = fsi.extraInfo();
        if (d != null) {
            user = (String)d.get("user");
            pwd  = (String)d.get("pwd");
        }

        // If either credential is missing, both are blanked so the native side never gets a user
        // without a password or the reverse.
        if (user == null || pwd == null) {
            user = "";
            pwd  = "";
        }

        // For UPnP items the path is replaced by the httpUri property, or the rtspUri one if that
        // is absent. If neither is set, uri becomes null and open fails just below.
        if (fsi.protocol().toLowerCase().equals("upnp")) {
            String str = (String)fsi.queryProperty("httpUri");
            if (str == null) {
                str = (String)fsi.queryProperty("rtspUri");
            }
            uri = str;
        }

        if (uri == null) {
            Log.w("player not supported this file : %s", fsi.path());
            return false;
        }

        if (is_in_iso || is_audio) {
            return false;
        }

        Dictionary  args = new Hashtable();
        args.put("uri", uri);
        args.put("user", user);
        args.put("pwd", pwd);
        args.put("isURL", is_url);

        // The handle is created only after every check passes, so a rejected item leaves nothing
        // to free. extractor_create is given this object.
        m_hdl = extractor_create(this);
        if (m_hdl == 0) {
            return false;
        }

        if (! extractor_open(m_hdl, args)) {
            // A failed native open destroys the handle and zeroes it, so isOpen stays false and
            // open can be tried again.
            extractor_destroy(m_hdl);
            m_hdl = 0;
            return false;
        }
        else {
            return true;
        }
    }

    public void close() {
        if (isOpen()) {
            // Closes before destroying, then zeroes the handle so later calls see the extractor as
            // closed.
            extractor_close(m_hdl);
            extractor_destroy(m_hdl);
            m_hdl = 0;
        }
    }

    public boolean isOpen() {
        return (m_hdl != 0);
    }

    public void setVideoSize(int width, int height) {
        if (isOpen()) {
            extractor_set_video_size(m_hdl, width, height);
        }
    }

    /**
     * Reads width and height from the open handle and expects at least w*h*3 bytes. For example,
     * bytes 0x10, 0x20, 0x30 become pixel 0xff102030. Data that is too short, or a zero size,
     * throws inside the try, and the method returns null.
     */
    private Bitmap dataToBitmap(byte[] data) {
        assert data != null;

        Bitmap  bitmap = null;

        try {
            int     w = extractor_get_video_width(m_hdl);
            int     h = extractor_get_video_height(m_hdl);

            int[]   pix = new int[w * h];

            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    int     index = y * w + x;
                    int     R = data[index * 3 + 0] & 0xff;
                    int     G = data[index * 3 + 1] & 0xff;
                    int     B = data[index * 3 + 2] & 0xff;

                    pix[index] = 0xff000000 | ((R << 16) | (G << 8) | B);
                }
            }

            bitmap = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    public PreviewInfo queryPreview(double percentage) {
        if (! isOpen()) {
            return null;
        }

        // If the native side already has the frame, it is converted now. The resulting PreviewInfo
        // can still hold a null bitmap when conversion fails.
        byte[]  bmp_data = extractor_get_image(m_hdl, percentage);
        if (bmp_data != null) {
            Bitmap  bmp = dataToBitmap(bmp_data);
            return new PreviewInfo(bmp);
        }
        else {
            // Otherwise the native side returns an id for a later getImage call with that id.
            long    uniid = extractor_query_image(m_hdl, percentage);
            return new PreviewInfo(uniid);
        }
    }

    /**
     * Returns null when closed or when no data exists yet for the id.
     */
    public Bitmap getImage(long uniid) {
        if (! isOpen()) {
            return null;
        }

        Bitmap  bitmap = null;
        byte[]  bmp_data = extractor_get_image_by_uniid(m_hdl, uniid);
        if (bmp_data != null) {
            bitmap = dataToBitmap(bmp_data);
        }
        return bitmap;
    }

    /**
     * The same RGB-to-ARGB conversion as the instance method, but with width and height given by
     * the caller.
     */
    private static Bitmap dataToBitmap(byte[] data, int w, int h)
    {
        assert data != null;

        Bitmap  bitmap = null;

        try {
            int[]   pix = new int[w * h];

            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    int     index = y * w + x;
                    int     R = data[index * 3 + 0] & 0xff;
                    int     G = data[index * 3 + 1] & 0xff;
                    int     B = data[index * 3 + 2] & 0xff;

                    pix[index] = 0xff000000 | ((R << 16) | (G << 8) | B);
                }
            }

            bitmap = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    public static Bitmap getPreviewFromLocal(String path, double percentage, int width, int height) {
        PreviewData     pd = preview_from_local(path, percentage, width, height);
        // A missing result, missing data or a zero dimension returns null without attempting
        // conversion.
        if (pd == null || pd.m_data == null || pd.m_width == 0 || pd.m_height == 0) {
            return null;
        }
        return dataToBitmap(pd.m_data, pd.m_width, pd.m_height);
    }

    public static Bitmap getPreviewFromUrl(String url, String user, String pwd, double percentage, long timeout, int width, int height) {
        PreviewData     pd = preview_from_url(url, user, pwd, percentage, timeout, width, height);
        if (pd == null || pd.m_data == null || pd.m_width == 0 || pd.m_height == 0) {
            return null;
        }
        return dataToBitmap(pd.m_data, pd.m_width, pd.m_height);
    }

    public static Bitmap getPreviewFromImage(String iso_path, String relative_path, String user, String pwd, double percentage, long timeout, int width, int height) {
        PreviewData     pd = preview_from_image(iso_path, relative_path, user, pwd, percentage, timeout, width, height);
        if (pd == null || pd.m_data == null || pd.m_width == 0 || pd.m_height == 0) {
            return null;
        }
        return dataToBitmap(pd.m_data, pd.m_width, pd.m_height);
    }

    private native static PreviewData preview_from_local(String path, double percentage, int width, int height);
    private native static PreviewData preview_from_url(String url, String user, String pwd, double percentage, long timeout, int width, int height);
    private native static PreviewData preview_from_image(String isoPath, String relativePath, String user, String pwd, double percentage, long timeout, int width, int height);

    /**
     * 0 while closed; any other value is the native extractor owned until close.
     */
    private long    m_hdl;
    /**
     * Set by the caller; it is read when onImageDone runs and again when the posted runnable runs.
     */
    public Delegate m_delegate;

    private native static long extractor_create(PreviewExtractor extractor);
    private native static void extractor_destroy(long hdl);
    private native static boolean extractor_open(long hdl, Dictionary args);
    private native static void extractor_close(long hdl);
    private native static void extractor_set_video_size(long hdl, int width, int height);
    private native static byte[] extractor_get_image(long hdl, double percentage);
    private native static int extractor_get_video_width(long hdl);
    private native static int extractor_get_video_height(long hdl);
    private native static long extractor_query_image(long hdl, double percentage);
    private native static byte[] extractor_get_image_by_uniid(long hdl, long uniid);

    /**
     * Filled by the native one-shot calls: packed RGB bytes plus the frame size.
     */
    private static class PreviewData {
        public byte[]       m_data;
        public int          m_width;
        public int          m_height;
    }
}
