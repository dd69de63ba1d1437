/*
 * Holds an in-memory list of directory items under a caller-given title and serves it through the
 * FSIDirectory interface without touching any file system. The title also serves as the directory
 * URL. fetch always succeeds with full progress, while make and remove always fail. The list
 * therefore changes only through addItem and removeItem, and items returns a snapshot of it.
 */
package com.mivania.smedia;

import java.util.ArrayList;

public class ContainerDirectory extends FSInterface.FSIDirectory {
    public ContainerDirectory(String url) {
        super(url);
        m_title = url;
        m_items = new ArrayList<FSInterface.FSIDirectoryItem>();
    }

    @Override
    public String title() {
        return m_title;
    }

    @Override
    public String directoryUrl() {
        return m_title;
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
    public boolean fetch() {
        return true;
    }

    /**
     * Copies the list into a new array, so a caller that changes the returned array does not
     * change the directory's contents.
     */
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

    @Override
    public boolean isBluray() {
        return false;
    }

    @Override
    public void setFlags(int flags) {
    }

    @Override
    public void setMask(String strMask) {
    }

    /**
     * indexOf compares with the item's equals method, so an item equal to one already present is
     * skipped and the list holds no duplicates added this way.
     */
    public void addItem(FSInterface.FSIDirectoryItem item) {
        int idx = m_items.indexOf(item);
        if(idx < 0)
            m_items.add(item);
    }

    /**
     * Only the matching entry is removed; an item that is not in the list is ignored.
     */
    public void removeItem(FSInterface.FSIDirectoryItem item) {
        int idx = m_items.indexOf(item);
        if(idx >= 0)
            m_items.remove(idx);
    }

    String m_title;
    ArrayList<FSInterface.FSIDirectoryItem> m_items;
}
