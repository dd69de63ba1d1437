/*
 * Keeps one playback position per album, keyed by the album's relativePath, in an in-memory table
 * and persists it as playhistory.json in the settings directory. Only maps whose "style" is
 * "album" take part; anything else is ignored on query and update. load replaces the table from
 * the file and save writes it back as one JSON object mapping each path to its index, position and
 * duration.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PlayHistoryManager {
    private static PlayHistoryManager m_instance = null;
    private Hashtable<String, AlbumHistoryRecord> m_records = new Hashtable<String, AlbumHistoryRecord>();

    private PlayHistoryManager() {
    }

    /**
     * Returns null for non-album maps, albums without a relativePath, and albums with no stored
     * record.
     */
    public PlayHistoryManager.AlbumHistoryRecord queryAlbumHistoryRecord(Map<String, Object> album) {
        AlbumHistoryRecord record = null;

        String style = (String) album.get("style");
        if (style != null && style.equals("album")) {

            String rpath = (String) album.get("relativePath");
            if (rpath != null)
                record = this.m_records.get(rpath);
        }

        return record;
    }

    /**
     * Stores record under the album's relativePath and overwrites record.path with that key;
     * passing null deletes the entry instead. Non-album maps are ignored.
     */
    public void setAlbumHistoryRecord(Map<String, Object> album, AlbumHistoryRecord record) {
        String style = (String) album.get("style");
        if (style != null && style.equals("album")) {

            String rpath = (String) album.get("relativePath");
            if (rpath != null) {
                if (record != null) {
                    record.path = rpath;
                    this.m_records.put(rpath, record);
                } else
                    this.m_records.remove(rpath);
            }
        }
    }

    /**
     * Returns a new map, so callers can change its entries without touching the stored table; the
     * record objects themselves are shared.
     */
    public Map<String, AlbumHistoryRecord> allRecords() {

        Map<String, AlbumHistoryRecord> result = new Hashtable<String, AlbumHistoryRecord>();

        Iterator<String> iter = this.m_records.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            AlbumHistoryRecord ahr = this.m_records.get(key);
            result.put(key, ahr);
        }

        return result;
    }

    /**
     * Replaces the table with a new one rather than emptying it, so maps returned earlier by
     * allRecords are unaffected.
     */
    public void clear() {
        this.m_records = new Hashtable<String, AlbumHistoryRecord>();
    }

    public boolean load(Context context) {
        boolean result = false;

        String playhistory_file = Common.Default.getSettingsDirectory() + "/playhistory.json";

        String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(playhistory_file);
        // If the file cannot be read, the current records are kept and false is returned.
        if (json_str != null) {

            clear();

            try {
                JsonParser parser = new JsonParser();
                JsonElement jelement = parser.parse(json_str);
                JsonObject jobj = jelement.getAsJsonObject();
                Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);

                Iterator<String> iter = map_obj.keySet().iterator();
                while (iter.hasNext()) {

                    String key = iter.next();

                    Object val = map_obj.get(key);
                    // Entries that are not objects, or whose fields fail to convert, are skipped;
                    // the result is still true when the JSON as a whole parsed.
                    if (val instanceof Map)
                    {
                        Map<String, Object> d = (Map<String, Object>)val;

                        try {
                            AlbumHistoryRecord ahr = new AlbumHistoryRecord();
                            // The path is not stored inside each entry; it is restored from the
                            // JSON key.
                            ahr.path = key;

                            if (ahr.fromDictionary(d))
                                this.m_records.put(key, ahr);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each record is written under its key without its path field, matching how load rebuilds it.
     * Returns false if conversion to JSON or the file write fails.
     */
    public boolean save() {
        String playhistory_file = Common.Default.getSettingsDirectory() + "/playhistory.json";

        Map<String, Object> map_obj = new Hashtable<String, Object>();

        Iterator<String> iter = this.m_records.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            AlbumHistoryRecord ahr = this.m_records.get(key);
            map_obj.put(key, ahr.toDictionary());
        }

        String json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        if (json_str == null)
            return false;

        return com.mivania.smedia.Common.FileUtil.saveStringToFile(playhistory_file, json_str);
    }

    public static PlayHistoryManager getInstance() {
        if (m_instance == null)
            m_instance = new PlayHistoryManager();
        return m_instance;
    }

    public static class AlbumHistoryRecord {

        public String path;
        public int index;
        public double position;
        public double duration;

        /**
         * index -1 marks no track chosen yet; position and duration start at zero.
         */
        public AlbumHistoryRecord() {
            this.index = -1;
            this.position = 0.0;
            this.duration = 0.0;
        }

        /**
         * Copies index, position and duration but not path, which stays null on the copy.
         */
        public AlbumHistoryRecord getNewObject() {
            AlbumHistoryRecord new_obj = new AlbumHistoryRecord();
            new_obj.index = this.index;
            new_obj.position = this.position;
            new_obj.duration = this.duration;
            return new_obj;
        }


        public Map<String, Object> toDictionary() {

            Map<String, Object> ret = new Hashtable<String, Object>();

            ret.put("index", this.index);
            ret.put("position", this.position);
            ret.put("duration", this.duration);

            return ret;
        }

        /**
         * Fields missing from dict keep their current values. A value that is not a Number throws
         * ClassCastException, which is caught and yields false, though fields read before it stay
         * set. For example, {"index": 3.0} sets index to 3 and leaves position and duration alone.
         */
        public boolean fromDictionary(Map<String, Object> dict) {

            boolean result = false;

            if (dict != null) {
                try {
                    Number n = (Number)dict.get("index");
                    if (n != null)
                        this.index = n.intValue();

                    n = (Number)dict.get("position");
                    if (n != null)
                        this.position = n.doubleValue();

                    n = (Number)dict.get("duration");
                    if (n != null)
                        this.duration = n.doubleValue();

                    result = true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result;
        }
    }
}
