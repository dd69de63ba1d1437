/*
 * Lists a local directory through the FSIDirectory interface, using java.io.File for listing and
 * creation and commons-io for removal. fetch fills an item list that items copies out, and
 * isBluray fetches first only if that list is empty. title prefers a String "title" from extraInfo
 * over the directory's item name. Fetch progress and state always report a finished, synchronous
 * fetch, and flags and masks are ignored.
 */
package com.mivania.smedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;

import org.apache.commons.io.FileUtils;

class HDDDirectory extends FSInterface.FSIDirectory {
    public HDDDirectory(String url) {
        super(url);
        m_dirItem = new FSInterface.FSIDirectoryItem(url);
        m_items = new ArrayList<FSInterface.FSIDirectoryItem>();
    }

    @Override
    public void setFlags(int flags) {
    }

    @Override
    public void setMask(String strMask) {
    }

    @Override
    public String title() {
        // A "title" entry is used only if it is a String; anything else falls back to the name of
        // the directory item.
        Dictionary extra = extraInfo();
        if(extra != null) {
            Object v = extra.get("title");
            if(v != null)
                if(v instanceof  String)
                    return (String)v;
        }

        return m_dirItem.itemName();
    }

    @Override
    public String directoryUrl() {
        return m_dirItem.path();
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

    /**
     * The list is cleared before listing, so a failed fetch leaves it empty rather than stale. If
     * listFiles returns null (not a directory, or an I/O error), the loop throws, the exception is
     * caught and fetch returns false.
     */
    @Override
    public boolean fetch() {
        boolean success = false;

        do {
            if(!m_dirItem.isExisted())
                break;

            try {
                m_items.clear();

                java.io.File dir_f = new java.io.File(this.directoryUrl());
                for(java.io.File f : dir_f.listFiles()) {
                    // Only entries that are a directory or a regular file are kept; anything for
                    // which both tests are false is left out.
                    if(f.isDirectory() || f.isFile()) {
                        FSInterface.FSIDirectoryItem item = new FSInterface.FSIDirectoryItem(f.getAbsolutePath());
                        m_items.add(item);
                    }
                }

                success = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } while(false);

        return success;
    }

    @Override
    public FSInterface.FSIDirectoryItem[] items() {
        FSInterface.FSIDirectoryItem[] result = new FSInterface.FSIDirectoryItem[m_items.size()];
        for(int i=0; i < m_items.size(); i++) {
            result[i] = m_items.get(i);
        }
        return result;
    }

    @Override
    public boolean isExisted() {
        return m_dirItem.isExisted();
    }

    /**
     * An existing directory counts as success. Otherwise the whole path is created with mkdirs,
     * and its result is returned.
     */
    @Override
    public boolean make() {
        boolean success = false;

        do {
            if(isExisted()) {
                success = true;
                break;
            }

            String path = m_dirItem.path();
            // Trailing slashes are stripped one at a time, so "/data/media//" becomes
            // "/data/media" before mkdirs.
            while(path.endsWith("/"))
                path = path.substring(0, path.lastIndexOf("/"));

            try {
                File f = new File(path);
                success = f.mkdirs();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } while(false);

        return success;
    }

    /**
     * A directory that does not exist counts as removed. After deleteDirectory, success is taken
     * from a fresh existence check rather than from the absence of an exception.
     */
    @Override
    public boolean remove() {
        boolean success = false;

        do {
            if(!isExisted()) {
                success = true;
                break;
            }

            try {
                File f = new File(this.directoryUrl());
                FileUtils.deleteDirectory(f);
            } catch(Exception e) {
                e.printStackTrace();
                break;
            }

            success = !isExisted();
        } while(false);

        return success;
    }

    /**
     * Returns true when the listing has a subdirectory named BDMV (any case) whose BDMV/STREAM
     * directory contains at least one file of type m2ts. Only the first BDMV entry found is
     * examined, and a list that is already filled is used without fetching again.
     */
    @Override
    public boolean isBluray() {
        boolean result = false;

        do {
            if(!isExisted())
                break;

            if(m_items == null || m_items.isEmpty()) {
                if(!fetch())
                    break;
            }

            for(FSInterface.FSIDirectoryItem item : items()) {
                if (item.isDirectory() && item.itemName().compareToIgnoreCase("BDMV") == 0) {
                    String blurayStreamDirectory = String.format("%s/BDMV/STREAM", m_dirItem.path());

                    FSInterface.FSIDirectory streams = FSInterface.FSIDirectory.directoryWithUrl(blurayStreamDirectory);
                    do {
                        if (streams == null)
                            break;

                        if (!streams.isExisted())
                            break;

                        if (!streams.fetch())
                            break;

                        for (FSInterface.FSIDirectoryItem tmp_item : streams.items()) {
                            if (tmp_item.isFile() && tmp_item.isType("m2ts")) {
                                result = true;
                                // This break leaves only the stream loop; the break after the
                                // inner do/while stops the scan of the remaining items.
                                break;
                            }
                        }
                    } while(false);

                    break;
                }
            }
        } while(false);

        return result;
    }

    ArrayList<FSInterface.FSIDirectoryItem> m_items;
    FSInterface.FSIDirectoryItem m_dirItem;
}
