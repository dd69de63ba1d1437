/*
 * Presents the contents of a disc image as a browsable directory tree by wrapping a native image
 * handle held in a shared UDFObject. The constructor that takes extra info opens the image and
 * points this directory at "/". The constructor that takes a UDFObject reuses an already opened
 * handle for any inner path, so every directory and item derived from one image shares a single
 * native handle. fetch asks the native layer for the entries under this directory's path and wraps
 * each one in a UDFDirectoryItem. Extra-info dictionaries are merged down the chain: each child
 * starts from its own keys, and the parent's keys are then copied over them.
 */
package com.mivania.smedia;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

// udf directory
class ISODirectory extends FSInterface.FSIDirectory {
    /**
     * Path inside the image that fetch lists and directoryUrl returns; the image-opening
     * constructor resets it to "/" once the image opens.
     */
    private FSInterface.FSIDirectoryItem m_dirItem;
    /**
     * Rebuilt from scratch by each successful fetch; items() and the BDMV checks read it.
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_filesItems;
    /**
     * Handle shared with every child directory and item created from this one.
     */
    private UDFObject m_udf;

    /**
     * One entry as returned by the native listing: its path inside the image and whether it is a
     * directory.
     */
    private static class udfItem {
        public String m_path;
        public boolean m_isDir;

        public udfItem(String path, boolean is_dir) {
            m_path = path;
            m_isDir = is_dir;
        }
    }

    /**
     * Each native call after udf_create takes the handle it returned; init treats a returned 0 as
     * failure to open the image.
     */
    private native static long udf_create(String udf_path, Dictionary extra_info);
    private native static String udf_get_volume_id(long udf_hdl);
    private native static boolean udf_is_valid(long udf_hdl);
    private native static boolean udf_is_smb(long udf_hdl);
    private native static ArrayList<udfItem> udf_fetch_by_path(long udf_hdl, String relative_path);
    private native static long udf_get_filesize_by_path(long udf_hdl, String relative_path);
    private native static void udf_destroy(long udf_hdl);


    /**
     * Owns the native handle; m_hdl of 0 means no image is open, and every query then returns
     * false, null or 0 without calling native code.
     */
    private static class UDFObject {
        private long m_hdl = 0;
        private String m_isoPath = null;

        public UDFObject() {
        }

        public String isoPath() {
            return m_isoPath;
        }

        public boolean isValid() {
            return m_hdl == 0 ? false : udf_is_valid(m_hdl);
        }

        public boolean isSMB() {
            return m_hdl == 0 ? false : udf_is_smb(m_hdl);
        }

        /**
         * On failure m_hdl stays 0 and m_isoPath stays null, so later isValid calls return false
         * and isoPath returns null.
         */
        public boolean init(String iso_path, Dictionary extraInfo) {
            assert(iso_path != null);
            m_hdl = udf_create(iso_path, extraInfo);
            if (m_hdl == 0) {
                return false;
            }
            else {
                m_isoPath = iso_path;
                return true;
            }
        }

        @Override
        public void finalize() {
            if (m_hdl != 0) {
                udf_destroy(m_hdl);
            }
            try {
                super.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        /**
         * Returns null when no image is open; otherwise it returns whatever list the native
         * listing gives for the path, which may itself be null.
         */
        public ArrayList<udfItem> fetchByPath(String relativePath) {
            ArrayList<udfItem> items;
            if (m_hdl == 0) {
                items = null;
            }
            else {
                assert (relativePath != null);
                items = udf_fetch_by_path(m_hdl, relativePath);
            }
            return items;
        }

        public long getFilesizeByPath(String relativePath) {
            long size = 0;
            if (m_hdl != 0) {
                assert (relativePath != null);
                size = udf_get_filesize_by_path(m_hdl, relativePath);
            }
            return size;
        }

        public String volumeID() {
            return m_hdl == 0 ? null : udf_get_volume_id(m_hdl);
        }
    }


    /**
     * Does not open anything: it lists `url` as a path inside the image that `udf` already holds,
     * and its extra info starts with only "isoPath".
     */
    public ISODirectory(String url, UDFObject udf) {
        super(url);
        m_dirItem = new FSInterface.FSIDirectoryItem(url);
        m_filesItems = new ArrayList<FSInterface.FSIDirectoryItem>();
        Dictionary ext = new Hashtable();
        m_udf = udf;
        ext.put("isoPath", udf.isoPath());

        this.setExtraInfo(ext);
    }

    /**
     * Opens the image at `url`. If opening fails, the path stays `url`, no extra info is set, and
     * fetch returns false because isValid is false.
     */
    public ISODirectory(String url, Dictionary extraInfo) {
        super(url);
        m_dirItem = new FSInterface.FSIDirectoryItem(url);
        m_filesItems = new ArrayList<FSInterface.FSIDirectoryItem>();
        Dictionary ext = new Hashtable();

        m_udf = new UDFObject();

        boolean bValid = m_udf.init(url, extraInfo);
        if (bValid) {
            m_dirItem.setPath("/");

            // The volume ID becomes the title; a null or empty ID falls back to "/".
            String root = m_udf.volumeID();
            if (root != null && root.length() > 0) {
                ext.put("title", root);
            }
            else {
                ext.put("title", "/");
            }
            ext.put("isoPath", m_udf.isoPath());

            // Caller-supplied keys, if any, are copied last, so they override "title" and
            // "isoPath" when they repeat them.
            Enumeration e = (extraInfo != null) ? extraInfo.keys() : new Hashtable().keys();
            String key;
            Object val;
            while (e.hasMoreElements()) {
                key = (String)e.nextElement();
                val = extraInfo.get(key);
                ext.put(key, val);
            }

            this.setExtraInfo(ext);
        }
    }

    @Override
    public boolean fetch() {
        boolean result = false;

        if (m_udf.isValid()) {
            m_filesItems.clear();
            ArrayList<udfItem> udf_items = m_udf.fetchByPath(m_dirItem.path());
            if (udf_items != null) {
                for (udfItem udf_item : udf_items) {
                    UDFDirectoryItem item = new UDFDirectoryItem(udf_item, m_udf);
                    m_filesItems.add(item);
                }

                // Each item's own keys ("type", "isoPath", "obj") are copied first and this
                // directory's keys second, so on a shared key such as "isoPath" the directory's
                // value wins.
                for (int i = 0; i < m_filesItems.size(); ++i) {
                    FSInterface.FSIDirectoryItem item = m_filesItems.get(i);
                    Dictionary new_ext = new Hashtable();
                    Enumeration e = item.extraInfo().keys();
                    while(e.hasMoreElements())
                    {
                        String key = (String)e.nextElement();
                        Object val = item.extraInfo().get(key);
                        new_ext.put(key, val);
                    }

                    e = this.extraInfo().keys();
                    while(e.hasMoreElements())
                    {
                        String key = (String)e.nextElement();
                        Object val = this.extraInfo().get(key);
                        new_ext.put(key, val);
                    }

                    item.setExtraInfo(new_ext);
                }

                // True even when the listing is empty.
                result = true;
            }
        }

        return result;
    }

    @Override
    public FSInterface.FSIDirectoryItem[] items() {
        // Returns a snapshot array, which is empty until a fetch succeeds.
        FSInterface.FSIDirectoryItem[] result = new FSInterface.FSIDirectoryItem[m_filesItems.size()];
        for (int i = 0; i < m_filesItems.size(); i++) {
            result[i] = m_filesItems.get(i);
        }

        return result;
    }

    /**
     * Entry inside an image; size and directory status come from the native listing, and file
     * operations such as remove and copy are refused.
     */
    public static class UDFDirectoryItem extends FSInterface.FSIDirectoryItem {
        private String m_path;
        private boolean m_isDir;
        private UDFObject m_udfObj;

        /**
         * Used for the directory itself (see createDirectoryItem); the extra info carries the
         * shared UDFObject under "obj".
         */
        public UDFDirectoryItem(String path, boolean is_dir, UDFObject udf_obj) {
            super(path);
            m_path = path;
            m_isDir = is_dir;
            m_udfObj = udf_obj;

            final Dictionary ext = new Hashtable();
            ext.put("type", "udf");
            ext.put("isoPath", m_udfObj.isoPath());
            ext.put("obj", m_udfObj);
            this.setExtraInfo(ext);
        }

        public UDFDirectoryItem(udfItem udf_item, UDFObject udf_obj) {
            super(udf_item.m_path);
            m_path = udf_item.m_path;
            m_isDir = udf_item.m_isDir;
            m_udfObj = udf_obj;

            final Dictionary ext = new Hashtable();
            ext.put("type", "udf");
            ext.put("isoPath", m_udfObj.isoPath());
            ext.put("obj", m_udfObj);
            this.setExtraInfo(ext);
        }

        @Override
        public long fileSize() {
            // Directories report 0 without a native call; files query the native layer on every
            // call, with no caching.
            return m_isDir ? 0 : m_udfObj.getFilesizeByPath(m_path);
        }

        @Override
        public String protocol() {
            return "iso";
        }

        @Override
        public boolean isFile() {
            return !m_isDir;
        }

        @Override
        public boolean isDirectory() {
            return m_isDir;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isContainedVideo() {
            return false;
        }

        @Override
        public boolean isContainedAudio() {
            return false;
        }

        @Override
        public boolean isContainedPicture() {
            return false;
        }

        @Override
        public boolean isContainedSubtitle() {
            return false;
        }

        @Override
        public boolean isExisted() {
            return true;
        }

        @Override
        public boolean isExisted(boolean useCache) {
            return true;
        }

        @Override
        public void removeExtension() {
        }

        @Override
        public boolean remove() {
            return false;
        }

        @Override
        public boolean isVideo() {
            return super.isVideo();
        }

        @Override
        public boolean isAudio() {
            return super.isAudio();
        }

        @Override
        public boolean isPicture() {
            return super.isPicture();
        }

        @Override
        public boolean isSubtitle() {
            return super.isSubtitle();
        }

        @Override
        public boolean isLyrics() {
            return super.isLyrics();
        }

        @Override
        public boolean isInternetStream(boolean strict) {
            return false;
        }

        @Override
        public boolean isURL() {
            return false;
        }

        @Override
        public String itemName() {
            return super.itemName();
        }

        @Override
        public String itemNameWithoutExtension() {
            return super.itemNameWithoutExtension();
        }

        @Override
        public boolean copyToPath(String path) {
            return false;
        }

        @Override
        public boolean isInISO() {
            return true;
        }

        @Override
        public String title() {
            Dictionary extraInfo = super.extraInfo();
            String result = null;
            if (extraInfo != null) {
                result = (String)extraInfo.get("title");
                if (result != null) {
                    return result;
                }
                else if (m_path.equals("/")) {
                    String iso_path = m_udfObj.isoPath();
                    // With no '/' in the path, lastIndexOf returns -1, so the substring starts at
                    // 0 and keeps the whole path.
                    result = iso_path.substring(iso_path.lastIndexOf('/') + 1);
                    int last_dot = result.lastIndexOf('.');
                    if (last_dot < 0) {
                        return result;
                    }
                    else {
                        result = result.substring(0, last_dot);
                        return result;
                    }
                }
            }

            result = super.title();
            return result;
        }

        @Override
        public FSInterface.FSIDirectory createDirectory() {
            FSInterface.FSIDirectory dir = !isDirectory() ? null : new ISODirectory(m_path, m_udfObj);
            if (dir != null) {
                Dictionary new_extrainfo = new Hashtable();
                Enumeration e = dir.extraInfo().keys();
                while(e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    Object val = dir.extraInfo().get(key);
                    new_extrainfo.put(key, val);
                }
                if(extraInfo() != null)
                {
                    e = extraInfo().keys();
                    while(e.hasMoreElements())
                    {
                        String key = (String)e.nextElement();
                        Object val = extraInfo().get(key);
                        new_extrainfo.put(key, val);
                    }
                }
                dir.setExtraInfo(new_extrainfo);
            }

            return dir;
        }

        @Override
        public void finalize() {
            try {
                m_path = null;
                m_isDir = false;
                m_udfObj = null;
                this.setExtraInfo(null);

                super.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public boolean isBluray() {
        boolean result = false;

        if (m_filesItems != null && m_filesItems.size() != 0 || this.fetch()) {
            for (FSInterface.FSIDirectoryItem item : m_filesItems) {
                if (item.isDirectory() && item.itemName().equals("BDMV")) {
                    // The STREAM path is fixed from the image root and is not built from this
                    // directory's path.
                    ISODirectory streams = new ISODirectory("/BDMV/STREAM/", m_udf);
                    if (streams.fetch()) {
                        for (FSInterface.FSIDirectoryItem item2 : streams.items()) {
                            if (item2.isFile() && item2.isType("m2ts")) {
                                return true;
                            }
                        }

                        // After one successful STREAM listing with no m2ts file, the scan stops
                        // and the result is false.
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Applies the same BDMV test as isBluray and returns the STREAM directory only if its fetch
     * succeeds; otherwise it returns null. Its extra info is its own "isoPath" with this
     * directory's keys copied over it.
     */
    public FSInterface.FSIDirectory getStreamsDirectory() {

        if (m_filesItems != null && m_filesItems.size() != 0 || this.fetch()) {
            for (FSInterface.FSIDirectoryItem item : m_filesItems) {
                if (item.isDirectory() && item.itemName().equals("BDMV")) {
                    ISODirectory directory = new ISODirectory("/BDMV/STREAM/", m_udf);
                    Dictionary new_extrainfo = new Hashtable();
                    Enumeration e = directory.extraInfo().keys();
                    while(e.hasMoreElements())
                    {
                        String key = (String)e.nextElement();
                        Object val = directory.extraInfo().get(key);
                        new_extrainfo.put(key, val);
                    }
                    if(this.extraInfo() != null)
                    {
                        e = this.extraInfo().keys();
                        while(e.hasMoreElements())
                        {
                            String key = (String)e.nextElement();
                            Object val = this.extraInfo().get(key);
                            new_extrainfo.put(key, val);
                        }
                    }
                    directory.setExtraInfo(new_extrainfo);
                    if (directory.fetch()) {
                        return directory;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public Object queryProperty(String property) {
        if (property.equals("getStreamsDirectory")) {
            return this.getStreamsDirectory();
        }
        else {
            return super.queryProperty(property);
        }
    }

    @Override
    public boolean isImage() {
        return true;
    }

    @Override
    public boolean isExisted() {
        return true;
    }

    @Override
    public void cancelFetch() {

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
    public double fetchProgress() {
        // Listing runs synchronously inside fetch, so progress is always reported as complete and
        // isFetching is always false.
        return 100;
    }

    @Override
    public boolean isFetching() {
        return false;
    }

    @Override
    public void setFlags(int newFlags) {

    }

    @Override
    public void setMask(String newMask) {

    }

    @Override
    public String directoryUrl() {
        return m_dirItem != null ? m_dirItem.path() : null;
    }

    @Override
    public FSInterface.FSIDirectoryItem createDirectoryItem() {
        UDFDirectoryItem udfItem = new UDFDirectoryItem(directoryUrl(), true, m_udf);
        Dictionary new_extrainfo = new Hashtable();
        Dictionary extinfo = udfItem.extraInfo();
        Enumeration e = extinfo.keys();
        while(e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            Object val = extinfo.get(key);
            new_extrainfo.put(key, val);
        }
        if(this.extraInfo() != null)
        {
            e = this.extraInfo().keys();
            while(e.hasMoreElements())
            {
                String key = (String)e.nextElement();
                Object val = this.extraInfo().get(key);
                new_extrainfo.put(key, val);
            }
        }
        udfItem.setExtraInfo(new_extrainfo);
        return udfItem;
    }

    @Override
    public String title() {
        String title = null;
        if(this.extraInfo() != null)
        {
            title = (String)this.extraInfo().get("title");
            if (title != null) {
                return title;
            }
        }
        title = m_dirItem.itemName();

        return title;
    }

    @Override
    public void finalize() {
        m_udf = null;

        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
