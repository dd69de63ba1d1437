/*
 * Keeps the process-wide list of recommended apps, fetched from the recommends URL in the
 * background and handed to the UI as copies. load starts asyncLoad, whose task downloads and
 * parses the JSON. It keeps entries that have an appid different from this app's package name plus
 * a download URL and an icon URL, then fetches and decodes each icon on the same background
 * thread. Only entries with a decoded icon reach onPostExecute, which replaces m_appinfo on the
 * main thread. appInfos copies whatever list is current, an empty one until the first successful
 * load.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RecommendsManager {
    /**
     * Fields are package-private and read directly by the fragment. icon stays null until the
     * background load decodes it.
     */
    public static class AppInfo {
        String appid = "";
        String appName = "";
        String iconUrl = "";
        String downloadUrl = "";
        String desc = "";
        Bitmap icon = null;

        public AppInfo(String id, String name, String icon_url, String down_url, String d) {
            appid = id;
            appName = name;
            iconUrl = icon_url;
            downloadUrl = down_url;
            desc = d;
            icon = null;
        }

        /**
         * Copies the strings and shares the same Bitmap reference, so the copy can be changed
         * without touching the manager's entry, but the image itself is not duplicated.
         */
        public AppInfo newAppInfo() {
            AppInfo new_ai = new AppInfo(appid, appName, iconUrl, downloadUrl, desc);
            if (icon != null) {
                new_ai.icon = icon;
            }
            return new_ai;
        }
    }



    /**
     * Returns null when parsing fails for any reason, including a top-level value that is not an
     * object, since getAsJsonObject throws then and the catch swallows it.
     */
    protected Map loadContentFromString(String jsonStr) {
        Map map_obj = null;
        try {
            JsonParser jp = new JsonParser();
            JsonElement je = jp.parse(jsonStr);
            JsonObject jo = je.getAsJsonObject();

            map_obj = com.mivania.smedia.Common.Json.toMap(jo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return map_obj;
    }

    private void asyncLoad() {
        final String url = Common.getInstance().recommendsURL();
        AsyncTask<Void, Void, ArrayList> t = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void ... urls) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .cacheControl(new CacheControl.Builder().noCache().build())
                            .url(url)
                            .build();

                    Response response = client.newCall(request).execute();

                    byte[] data = response.body().bytes();
                    if (data == null) {
                        return null;
                    } else {
                        String recommends_content = com.mivania.smedia.Common.FileUtil.readStringFromBinary(data);
                        Map rec_obj = loadContentFromString(recommends_content);
                        if (rec_obj == null) {
                            return null;
                        } else {
                            // The expected shape is {"recommends": {"Name": {"appid": ..., "icon":
                            // ..., "url": ..., "desc": ...}}}, where each key is used as the app
                            // name. Any other shape yields null.
                            Object val = rec_obj.get("recommends");
                            ArrayList<AppInfo> result = null;
                            if (val != null && val instanceof Map) {
                                Map rec_map = (Map) val;
                                String curr_appid = Common.getInstance().getPackageName();
                                ArrayList<AppInfo> temp = new ArrayList<AppInfo>();
                                for (Object ai_obj : rec_map.keySet()) {
                                    // A failing cast on one entry only skips that entry; the
                                    // remaining entries are still read.
                                    try {
                                        String key = (String)ai_obj;
                                        Map app_info = (Map)rec_map.get(key);
                                        String appid = (String)app_info.get("appid");
                                        String name  = key;
                                        String icon_url = (String)app_info.get("icon");
                                        String down_url = (String)app_info.get("url");
                                        String desc = (String)app_info.get("desc");

                                        // A missing desc becomes an empty string, and each {Br/}
                                        // marker becomes a line break for the row text.
                                        desc = desc == null ? "" : desc.replace("{Br/}", "\n");
                                        Common.Debug.d(desc);

                                        // An entry is kept only when its appid is non-empty and
                                        // differs from this app's own package name, and its
                                        // download and icon URLs are non-empty.
                                        if ((appid != null && appid.length() != 0) &&
                                                !appid.equals(curr_appid) &&
                                                (down_url != null && down_url.length() != 0) &&
                                                (icon_url != null && icon_url.length() != 0)) {
                                            AppInfo ai = new AppInfo(appid, name, icon_url, down_url, desc);
                                            temp.add(ai);
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Icons are fetched one after another on this background thread.
                                // An entry whose download throws, or whose stream does not decode,
                                // is dropped. With three entries, where one is this app and one
                                // icon fails, result holds one AppInfo.
                                result = new ArrayList<AppInfo>();
                                for (AppInfo ai : temp) {
                                    try {
                                        InputStream in = new URL(ai.iconUrl).openConnection().getInputStream();
                                        ai.icon = BitmapFactory.decodeStream(in);
                                        in.close();
                                        if (ai.icon != null) {
                                            result.add(ai);
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return result;
                            } else {
                                return null;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList app_infos) {
                // Runs on the main thread. A null result from any failure leaves the previous list
                // in place, while an empty list still replaces it.
                if (app_infos != null) {
                    m_appinfo = app_infos;
                }
            }
        };
        t.execute();
    }


    ArrayList<AppInfo> m_appinfo = new ArrayList<AppInfo>();

    /**
     * constructor
     */
    private RecommendsManager() {

    }

    /**
     * Returns true at once; the list changes only later, when the background task completes.
     */
    public boolean load(Context ctx) {
        asyncLoad();
        return true;
    }

    public boolean save() {
        return true;
    }

    /**
     * Returns fresh copies so callers can edit or reorder their list without affecting m_appinfo.
     */
    public ArrayList<AppInfo> appInfos() {
        ArrayList<AppInfo> new_items = new ArrayList<AppInfo>();

        for (AppInfo ai : m_appinfo) {
            new_items.add(ai.newAppInfo());
        }

        return new_items;
    }

    private static RecommendsManager m_instance = null;
    /**
     * Created lazily on the first call.
     */
    public static RecommendsManager getInstance() {
        if (m_instance == null) {
            m_instance = new RecommendsManager();
        }
        return m_instance;
    }
}
