/*
 * Keeps favorite albums in memory, keyed by each album's "relativePath", through a lazily created
 * singleton. Only the paths are persisted, as a JSON array in favorites.json in the settings
 * directory. save writes the current keys, and load rebuilds each album by asking ContentManager
 * for that path, dropping any path it returns null for.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FavoriteManager {
    //the key is relativePath
    private Map<String, Map> m_records = null;
    private static FavoriteManager m_instance;

    private FavoriteManager () {
        // A Hashtable rejects null keys and values, so adding or looking up an album without a
        // "relativePath" throws NullPointerException.
        m_records = new Hashtable<String, Map>();
    }

    static FavoriteManager getInstance() {
        if (m_instance == null)
            m_instance = new FavoriteManager();

        return m_instance;
    }

    public boolean hasAlbum(Map album) {
        assert album != null;

        String relativePath = (String)album.get("relativePath");
        Map ret = m_records.get(relativePath);
        return (ret != null);
    }

    public void addAlbum(Map album) {
        String relativePath = (String)album.get("relativePath");
        m_records.put(relativePath, album);
    }

    public void clear() {
        // Replaces the table with a new empty one rather than emptying the existing one.
        m_records = new Hashtable<String, Map>();
    }

    /**
     * Returns null rather than an empty array when there are no favorites; the order follows
     * Hashtable key iteration.
     */
    public Map[] allAlbums() {
        if (m_records.size() == 0)
            return null;

        Map[] items = new Map[m_records.size()];
        int i = 0;
        for (String key : m_records.keySet()) {
            Map item = m_records.get(key);
            items[i] = item;
            i++;
        }

        return items;
    }

    /**
     * Returns false and leaves the records untouched when the file cannot be read. After clearing,
     * a JSON element that is not an array, or an entry that is not a string, is caught and
     * printed, and the method returns false with only the albums added before the error.
     */
    public boolean load(Context ctx) {
        boolean result = false;

        String favorite_file = Common.Default.getSettingsDirectory() + "/favorites.json";
        String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(favorite_file);
        if (json_str == null)
            return result;

        clear();
        try {
            JsonElement jelement = new JsonParser().parse(json_str);
            JsonArray jobj = jelement.getAsJsonArray();

            List<Object> arr_obj = com.mivania.smedia.Common.Json.toList(jobj);
            for (Object obj : arr_obj) {
                String relativePath = (String)obj;

                Map album = ContentManager.getInstance().queryMediaPath(relativePath);
                if (album != null)
                    m_records.put(relativePath, album);
            }

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes keys only, so the album data is always rebuilt through load. Returns false if
     * serialization yields null.
     */
    public boolean save() {
        boolean result = false;

        String favorite_file = Common.Default.getSettingsDirectory() + "/favorites.json";
        ArrayList<Object> items = new ArrayList<Object>();
        for (String key : m_records.keySet()) {
            items.add(key);
        }

        String json_str = com.mivania.smedia.Common.Json.arrayToJsonString(items);
        if (json_str == null)
            return false;

        result = com.mivania.smedia.Common.FileUtil.saveStringToFile(favorite_file, json_str);
        return result;
    }
}
