/*
 * Lists the segments of an M3U8 playlist as directory items. fetch loads the playlist bytes either
 * over HTTP with OkHttp, bypassing the cache, or from a local file. It then decodes them to text,
 * parses the segments with M3U8Kit, and wraps each segment in an FSM3U8Item whose extra info holds
 * its duration and parameters. Work runs synchronously inside fetch, so progress is always
 * complete and isFetching is always false.
 */
package com.mivania.smedia;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

class M3U8Directory extends FSInterface.FSIDirectory {
    /**
     * Playlist location, either a URL or a local file path; it is also returned as directoryUrl.
     */
    private String m_m3u8Url;
    /**
     * Cleared at the start of each fetch and also after a parse failure.
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_items;

    public M3U8Directory(String url) {
        super(url);
        m_m3u8Url = url;
        m_items = new ArrayList<FSInterface.FSIDirectoryItem>();
    }

    @Override
    public String directoryUrl() {
        return m_m3u8Url;
    }

    @Override
    public double fetchProgress() {
        return 100;
    }

    @Override
    public boolean isFetching() {
        return false;
    }

    @Override
    public void cancelFetch() {

    }

    @Override
    public String title() {
        int idx = m_m3u8Url.lastIndexOf("/");
        return idx < 0 ? m_m3u8Url : m_m3u8Url.substring(idx + 1);
    }

    @Override
    public FSInterface.FSIDirectoryItem[] items() {
        FSInterface.FSIDirectoryItem[] result = new FSInterface.FSIDirectoryItem[m_items.size()];
        for (int i = 0; i < m_items.size(); i++) {
            result[i] = m_items.get(i);
        }

        return result;
    }

    @Override
    public boolean fetch() {
        m_items.clear();

        byte[] data = null;
        // Used only to tell a URL from a local file; any other location leaves data null, and
        // fetch returns false.
        FSInterface.FSIDirectoryItem source = new FSInterface.FSIDirectoryItem(m_m3u8Url);
        if (source.isURL()) {
            try {
                OkHttpClient client = new OkHttpClient();
                // FORCE_NETWORK makes each fetch read the current playlist from the server rather
                // than a cached copy.
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(m_m3u8Url)
                        .build();
                Response response = client.newCall(request).execute();

                // The body is read before the status check; a non-200 response discards it,
                // leaving data null.
                final byte[] org_data = response.body().bytes();
                if (response.code() == HttpURLConnection.HTTP_OK && org_data != null) {
                    data = org_data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (source.isFile()) {
            try {
                final File file = new File(m_m3u8Url);
                data = FileUtils.readFileToByteArray(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (data != null) {
            try {
                final String m3u8_str = Common.FileUtil.readStringFromBinary(data);
                if (m3u8_str != null) {
                    final M3U8Kit.M3U8SegmentInfoList segmentList = M3U8Kit.m3u8SegmentInfoListFromPlainString(m3u8_str);
                    if (segmentList != null) {
                        for (int i = 0; i < segmentList.count(); ++i) {
                            final M3U8Kit.M3U8SegmentInfo seg = segmentList.segmentInfoAtIndex(i);
                            // Segments with an empty URL string are skipped.
                            if ((seg != null) && (seg.urlString == null || seg.urlString.length() > 0)) {
                                final FSM3U8Item m3u8_item = new FSM3U8Item(seg.urlString);
                                Dictionary extraInfo = new Hashtable();
                                // Duration is stored first and the segment's parameters are copied
                                // after it, so a parameter named "duration" replaces it.
                                extraInfo.put("duration", seg.duration);

                                Enumeration e = seg.extraParam.keys();
                                String key;
                                Object val;
                                while (e.hasMoreElements()) {
                                    key = (String) e.nextElement();
                                    val = seg.extraParam.get(key);
                                    extraInfo.put(key, val);
                                }

                                m3u8_item.setExtraInfo(extraInfo);
                                m_items.add(m3u8_item);
                            }
                        }

                        // Returns true whenever parsing produced a list, even if no segment was
                        // added.
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure partway through leaves no partial list behind.
                m_items.clear();
            }
        }

        return false;
    }

    @Override
    public boolean isExisted() {
        return true;
    }

    @Override
    public boolean make() {
        return false;
    }

    @Override
    public boolean remove() {
        return false;
    }

    @Override
    public void setFlags(int newFlags) {

    }

    @Override
    public void setMask(String newMask) {

    }

    /**
     * Segment item whose display name comes from a string "title" entry in its extra info, which
     * can arrive from the segment's parameters; without one, it uses the base name from the path.
     */
    public static class FSM3U8Item extends FSInterface.FSIDirectoryItem {
        public FSM3U8Item(String path) {
            super(path);
        }

        @Override
        public String itemName() {
            Dictionary extraInfo = this.extraInfo();
            if (extraInfo != null) {
                Object val = extraInfo.get("title");
                if (val != null && val instanceof String) {
                    return  (String)val;
                }
            }

            return super.itemName();
        }

        @Override
        public String itemNameWithoutExtension() {
            Dictionary extraInfo = this.extraInfo();
            if (extraInfo != null) {
                Object val = extraInfo.get("title");
                if (val != null && val instanceof String) {
                    return  (String)val;
                }
            }

            return super.itemNameWithoutExtension();
        }

        @Override
        public long lastModifiedDate() {
            try {
                Date date = new Date();
                return date.getTime();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }
    }
}
