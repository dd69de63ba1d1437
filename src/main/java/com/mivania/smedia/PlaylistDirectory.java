/*
 * Presents a playlist file, parsed as INI, as a read-only directory whose items are its fileN
 * entries. The constructor leaves the list empty, and fetch fills it. fetch scans every section
 * for keys file0 through file4095 and attaches the matching titleN value as extra info. FSPLSItem
 * then shows that value as its name. make and remove report failure, existence is always true, and
 * flags and mask are ignored.
 */
package com.mivania.smedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;

import org.ini4j.Ini;

class PlaylistDirectory extends FSInterface.FSIDirectory
{
    public PlaylistDirectory(String url) {
        super(url);

        m_listFilePath = url;
        m_items = new ArrayList<>();
    }

    @Override
    public String title() {
        // Takes the text after the last "/", e.g. "/sdcard/music/list.pls" gives "list.pls"; a
        // path with no slash is returned whole.
        int     loc = m_listFilePath.lastIndexOf("/");
        String  tmp_str = (loc < 0) ? m_listFilePath : m_listFilePath.substring(loc + 1);

        return tmp_str;
    }

    @Override
    public FSInterface.FSIDirectoryItem[] items() {
        // Copies into a new array, so changes to the returned array do not touch m_items.
        FSInterface.FSIDirectoryItem[]  items = new FSInterface.FSIDirectoryItem[m_items.size()];
        for (int i = 0; i < m_items.size(); ++i) {
            items[i] = m_items.get(i);
        }
        return items;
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
    public void setFlags(int flags) {

    }

    @Override
    public void setMask(String strMask) {

    }

    @Override
    public boolean fetch() {
        // Cleared first so a second fetch replaces the items rather than appending to them.
        m_items.clear();

        try {
            Ini     ini = new Ini();
            // Lower-cases option names on load, so keys written as "File1" or "Title1" are found
            // by the lower-case lookups below.
            ini.getConfig().setLowerCaseOption(true);
            File    f = new File(m_listFilePath);
            ini.load(f);

            Set<String>     secs = ini.keySet();
            for (String sec : secs) {
                // Every index from 0 to 4095 is tried in each section. Gaps are allowed, entries
                // past file4095 are never read, and items follow index order within each section.
                for (int k = 0; k < 4096; ++k) {
                    String  fk = String.format("file%d", k);
                    String  tk = String.format("title%d", k);
                    String  file = ini.get(sec, fk);
                    String  title = ini.get(sec, tk);

                    // Skip indices that have no file entry
                    if (file == null) {
                        continue;
                    }

                    // The title is optional; an item without one falls back to the base item name.
                    FSInterface.FSIDirectoryItem item = new FSPLSItem(file);
                    Dictionary  extra_info = new Hashtable();
                    if (title != null) {
                        extra_info.put("title", title);
                    }
                    item.setExtraInfo(extra_info);
                    m_items.add(item);
                }
            }
        }
        catch (Exception ex) {
            // Any load or parse failure leaves the list empty and returns false, even if some
            // items were read.
            ex.printStackTrace();
            m_items.clear();
            return false;
        }
        return true;
    }

    /**
     * All four contained-media queries report false.
     */
    public boolean isContainedVideo() {
        return false;
    }

    public boolean isContainedAudio() {
        return false;
    }

    public boolean isContainedPicture() {
        return false;
    }

    public boolean isContainedSubtitle() {
        return false;
    }

    /**
     * Uses the playlist title as the display name when the extra info holds a String under
     * "title".
     */
    public static class FSPLSItem extends FSInterface.FSIDirectoryItem {
        public FSPLSItem(String url) {
            super(url);
        }

        @Override
        public String itemName() {
            Dictionary d = extraInfo();
            if (d != null) {
                Object  n = d.get("title");
                if (n != null && n instanceof String)
                    return (String)n;
            }
            return super.itemName();
        }

        @Override
        public String itemNameWithoutExtension() {
            Dictionary d = extraInfo();
            if (d != null) {
                Object  n = d.get("title");
                if (n != null && n instanceof String)
                    return (String)n;
            }
            return super.itemNameWithoutExtension();
        }

        @Override
        public long lastModifiedDate() {
            long    timestamp = 0;
            try {
                Date    dt = new Date();
                timestamp = dt.getTime();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return timestamp;
        }
    }

    private String                  m_listFilePath;
    private ArrayList<FSInterface.FSIDirectoryItem>    m_items;
}
