/*
 * Turns a plain text file into a directory of playable entries. fetch reads the file and treats
 * each non-blank line as a title and a URL field separated by a comma. It adds one FSTextPLSItem
 * for each URL found in that field and stores the line's title in the item's extra info under
 * "title", which the item then returns as its name.
 */
package com.mivania.smedia;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * 简单文本播放列表
 */
class TextPlaylistDirectory extends FSInterface.FSIDirectory {

    private String m_txtFilePath;
    private ArrayList<FSInterface.FSIDirectoryItem> m_items;


    public TextPlaylistDirectory(String url) {
        super(url);
        m_txtFilePath = url;
        m_items = new ArrayList<FSInterface.FSIDirectoryItem>();
    }



    @Override
    public String title() { int idx = m_txtFilePath.lastIndexOf("/"); return (idx < 0) ? m_txtFilePath : m_txtFilePath.substring(idx + 1); }

    @Override
    public FSInterface.FSIDirectoryItem[] items() {
        FSInterface.FSIDirectoryItem[] result = new FSInterface.FSIDirectoryItem[m_items.size()];
        for (int i = 0; i < m_items.size();i++)
        {
            result[i] = m_items.get(i);
        }

        return result;
    }

    @Override
    public boolean isExisted() { return true; }

    @Override
    public boolean make() { return false; }

    @Override
    public boolean remove() { return false; }

    @Override
    public void setFlags(int flags) { }

    @Override
    public void setMask(String strMask) { }


    @Override
    public boolean fetch() {
        // Clears first, so a missing file or a parse failure leaves the directory empty rather
        // than stale.
        m_items.clear();
        // read file and parse playlist
        String content = Common.FileUtil.readStringFromFile(m_txtFilePath);
        if (content == null) return false;

        try {
            // Lines are split on the platform line separator; the trim below drops a stray
            // carriage return left at the end of a line.
            String[] lines = content.split(System.getProperty("line.separator"));
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) continue;

                String[] seps = line.split(",");
                if (seps.length < 2) continue; //invalid lines
                String title = seps[0].trim();
                String full_url = seps[1].trim();
                if (title.length() == 0 || full_url.length() == 0) continue;

                // Regex that splits on '|', '#' or a space; runs of separators give empty strings,
                // which are skipped below.
                String url_seps = "\\||#| ";
                String[] urls = full_url.split(url_seps);
                if (urls.length == 0) continue;
                for (String url : urls) {
                    if (url.length() == 0) continue;

                    FSTextPLSItem tpls = new FSTextPLSItem(url);

                    Dictionary extraInfo = new Hashtable();
                    extraInfo.put("title", title);
                    tpls.setExtraInfo(extraInfo);


                    m_items.add(tpls);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the entries already added, so a fetch yields every valid line
            // or nothing.
            m_items.clear();
            return false;
        }

        return true;
    }

    public  boolean isContainedVideo()
    {
        return false;
    }

    public boolean isContainedAudio()
    {
        return false;
    }



    public boolean isContainedPicture()
    {
        return false;
    }


    public boolean isContainedSubtitle()
    {
        return false;
    }

    static class FSTextPLSItem extends FSInterface.FSIDirectoryItem {

        public FSTextPLSItem(String url) {
            super(url);
        }

        @Override
        public String itemName() {
            // Shows the playlist title instead of a name taken from the URL, but only when the
            // stored title is a String.
            Dictionary extraInfo = extraInfo();
            if (extraInfo != null) {
                Object val = extraInfo.get("title");
                if (val != null && val instanceof String) return (String) val;
            }
            return super.itemName();
        }
        @Override
        public String itemNameWithoutExtension() {
            Dictionary extraInfo = extraInfo();
            if (extraInfo != null) {
                Object val = extraInfo.get("title");
                if (val != null && val instanceof String) return (String) val;
            }
            return super.itemNameWithoutExtension();
        }

        @Override
        public long lastModifiedDate() {
            try {
                // Reports the current time in milliseconds on each call, because the entries carry
                // no stored date.
                Date _date = new Date();


                return _date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

}
