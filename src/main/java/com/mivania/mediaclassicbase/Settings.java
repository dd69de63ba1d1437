/*
 * Holds app-wide settings: the auto-play flag, a per-version launch count and ad flag, and whether
 * recommendations are enabled, with canShowAD combining them. load reads settings.json, counts
 * this launch and, five seconds later through a Handler, starts asyncLoadSettings. That task
 * fetches a remote policy keyed by channel and version, may overwrite enabledAD and
 * enabledRecommend, and announces the update through a local broadcast. save writes autoPlayNext
 * and the current version's runCount and enabledAD back to the same file, so the count grows by
 * one per load and save cycle.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Hashtable;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Settings {

    /**
     * Parses a JSON object string into a Map, returning null instead of throwing when the text is
     * not valid JSON or its top level is not an object.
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

    public boolean adIsDisabled() {
        return false;
    }

    /**
     * Checks run in order: the adIsDisabled switch wins, the adreview and self channels always
     * show ads, and any other channel needs the ad flag plus at least three counted launches.
     * Because load counts the current launch, a stored runCount of 2 becomes 3, so ads may show
     * from that launch on.
     */
    public boolean canShowAD() {
        if (adIsDisabled()) {
            return false;
        }

        if (isADReviewVersion())
            return true;

        if (isSelfVersion())
            return true;

        // Reads both fields through the singleton rather than through this instance.
        return (Settings.getInstance().enabledAD && (Settings.getInstance().runCount >= 3));
    }

    public boolean isSelfVersion() {
        return Common.getInstance().channelID().equals("self");
    }

    public boolean isADReviewVersion() {
        return Common.getInstance().channelID().equals("adreview");
    }

    public boolean autoPlayNext = true;
    public boolean enabledRecommend = false;
    public boolean enabledAD = false;
    public int runCount = 0;
    /**
     * Must run on a thread with a Looper, because new Handler() below binds to the calling thread.
     * Without one the constructor throws and the catch returns false, while the fields already
     * read keep their new values.
     */
    public boolean load(Context ctx) {
        String settings_file  = Common.Default.getSettingsDirectory() + "/settings.json";
        String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(settings_file);

        try {
            if (json_str == null) {
                // A missing file is treated as an empty object, so every field keeps its default
                // and runCount ends up at 1.
                json_str = "{ }";
            }
            JsonParser jp = new JsonParser();
            JsonElement je = jp.parse(json_str);
            JsonObject jo = je.getAsJsonObject();

            Map map_obj = com.mivania.smedia.Common.Json.jsonToMap(jo);

            // get auto play next
            Object val = map_obj.get("autoPlayNext");
            if (val != null) {
                if (val instanceof Boolean) {
                    autoPlayNext = ((Boolean) val).booleanValue();
                }
            }

            // get run count
            String ver = Common.getInstance().getVersion();
            Object verVal = map_obj.get(ver);
            if (verVal != null && (verVal instanceof Map)) {
                Map ver_spec = (Map)verVal;
                verVal = ver_spec.get("enabledAD");
                if (verVal != null) {
                    if (verVal instanceof Boolean) {
                        enabledAD = ((Boolean) verVal).booleanValue();
                    }
                }

                Object runCountVal = ver_spec.get("runCount");
                if (runCountVal == null) {
                }
                else {
                    // Any JSON number is accepted and truncated to an int by intValue; a value of
                    // another type leaves runCount unchanged.
                    if (runCountVal instanceof Number) {
                        try {
                            Number n = (Number) runCountVal;
                            runCount = n.intValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                enabledAD = false;
                runCount = 0;
            }
            // Counts this launch; the new value is persisted only when save is called.
            runCount++;

            // enabledRecommend is not read from the file. It is recomputed here from the channel
            // and may be overridden later by the remote policy.
            enabledRecommend = false;
            if (isSelfVersion()) {
                enabledRecommend = true;
            }

            // get recommend and ad policy
            Handler h = new Handler();
            // The remote policy fetch starts 5000 ms after load, on the thread whose Looper the
            // Handler is bound to.
            h.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  asyncLoadSettings();
                              }
                          }, 5000L
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * The file is rebuilt from scratch, so sections stored for other versions are dropped and
     * enabledRecommend is never written. For version v the result is like {"autoPlayNext": true,
     * "v": {"runCount": 3, "enabledAD": false}}.
     */
    public boolean save() {
        String settings_file  = Common.Default.getSettingsDirectory() + "/settings.json";

        Map<String, Object> map_obj = new Hashtable<String, Object>();
        map_obj.put("autoPlayNext", autoPlayNext);


        // save run count
        String ver = Common.getInstance().getVersion();
        Map<String, Object> ver_spec_set = new Hashtable<String, Object>();
        ver_spec_set.put("runCount", runCount);
        ver_spec_set.put("enabledAD", enabledAD);
        map_obj.put(ver, ver_spec_set);


        String json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        if (json_str == null)
            return false;
        // Returns whatever the file write reports.
        return com.mivania.smedia.Common.FileUtil.saveStringToFile(settings_file, json_str);
    }

    /**
     * Sent as the name extra of the broadcast that asyncLoadSettings issues after applying a
     * policy, so receivers can identify this update by that extra.
     */
    public static String NOTI_SETTINGS_UPDATE_DONE = "NOTI_SETTINGS_UPDATE_DONE";



    private void asyncLoadSettings() {
        final String url = Common.getInstance().policyURL();
        AsyncTask<Void, Void, Map> t = new AsyncTask<Void, Void, Map>() {
            @Nullable
            @Override
            protected Map doInBackground(Void ... urls) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // FORCE_NETWORK skips the HTTP cache, so the policy is always fetched fresh
                    // from the server.
                    Request request = new Request.Builder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .url(url)
                            .build();

                    Response response = client.newCall(request).execute();

                    byte[] data = response.body().bytes();
                    if (data == null) {
                        return null;
                    }
                    else {
                        String settings_content = com.mivania.smedia.Common.FileUtil.readStringFromBinary(data);
                        Map ret = loadContentFromString(settings_content);
                        if (ret == null) {
                            return null;
                        }
                        else {
                            return ret;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map set_obj) {
                if (set_obj != null) {
                    String channelID = Common.getInstance().channelID();
                    Map policy = (Map)set_obj.get(channelID);
                    if (policy != null) {
                        String ver = Common.getInstance().getVersion();
                        policy = (Map)policy.get(ver);
                        if (policy != null) {
                            // Each flag is replaced only when the policy holds a boolean for it;
                            // otherwise the locally loaded value stays. A remote enabledAD is
                            // written to the file on the next save.
                            Object val = policy.get("enabledAD");
                            if (val != null && val instanceof Boolean) {
                                enabledAD = (Boolean)val;
                            }

                            Object recommendVal = policy.get("enabledRecommend");
                            if (recommendVal != null && recommendVal instanceof Boolean) {
                                enabledRecommend = (Boolean)recommendVal;
                            }

                            // The broadcast goes out whenever the channel and version entry
                            // exists, even if it set neither flag, and its status extra is always
                            // true.
                            Intent noti = new Intent();
                            noti.setAction(Common.getInstance().getNotifyTag());
                            noti.putExtra("name", NOTI_SETTINGS_UPDATE_DONE);
                            noti.putExtra("status", true);
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
                            lbm.sendBroadcast(noti);
                        }
                    }
                }
            }
        };
        t.execute();
    }




    private static Settings m_instance = null;
    /**
     * Created lazily on the first call, and shared by canShowAD through getInstance.
     */
    public static Settings getInstance() {
        if (m_instance == null) {
            m_instance = new Settings();
        }
        return m_instance;
    }
}
