/*
 * Keeps one shared copy of an encrypted JSON media index and answers lookups against it, along
 * with a two-level cover image cache. load reads the index file from disk on a background task,
 * broadcasts NOTI_CONTENT_LOAD_DONE through LocalBroadcastManager, and then calls asyncRefresh.
 * asyncRefresh fetches a fresh copy over the network, writes the still-encrypted bytes back to the
 * same index path and broadcasts NOTI_CONTENT_UPDATE_DONE. Both paths decrypt with
 * Crypt.decryptNetData, parse with Gson into nested Maps and Lists, and replace m_indexObject and
 * m_rootItems only when the tree has a non-empty content.items list. Path lookups, URL builders
 * and credential getters read m_indexObject directly, so they expect a load to have succeeded
 * first, while covers come from memory, then a cache file, and otherwise from a background
 * download announced by NOTI_CONTENT_LOADIMAGE_DONE.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton that loads and holds the media index content
 */
public class ContentManager {
    ///////////////////////////////////////////////////////////////////////////////
    // tags of notification
    // broadcast when the index content has been loaded from disk
    public static final String NOTI_CONTENT_LOAD_DONE = "NOTI_CONTENT_LOAD_DONE"   ;

    // broadcast when asyncRefresh is done
    public static final String NOTI_CONTENT_UPDATE_DONE = "NOTI_CONTENT_UPDATE_DONE"   ;

    // broadcast when a cover image has been downloaded
    public static final String NOTI_CONTENT_LOADIMAGE_DONE = "NOTI_CONTENT_LOADIMAGE_DONE"   ;

    /////////////////////////////////////////////////////////////////////////////
    /**
     *image cache
     */
    private Map<String, Bitmap> m_coverImageCache;

    /**
     * Whole parsed index tree of nested Maps and Lists, read through its content, rtmp and down
     * sections by the methods below; null until a load or refresh succeeds.
     */
    private Map m_indexObject;
    /**
     * Elements of content.items copied into an array; always assigned together with m_indexObject
     * so the two describe the same tree.
     */
    private Map[] m_rootItems;                  // same content with m_indexObject, just some array for fast access

    /**
     * Set by asyncRefresh before its task starts and cleared in that task's onPostExecute, so a
     * refresh requested in between returns at once.
     */
    private boolean m_is_updating;             // flag for asyncRefresh's need

    /**
     * Round-robin counter shared by itemRtmpURL and itemHttpUrl; each call that picks from a urls
     * list advances it by one, so calls to either method move both rotations along.
     */
    private int m_index_count;

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private ContentManager(){
        m_coverImageCache = new Hashtable<>();
        m_indexObject = null;
        m_rootItems = null;
        m_is_updating = false;
        m_index_count = 0;
    }

    /**
     * Returns the array itself, which is null before the first successful load.
     */
    public Map[] getRootItems(){
        return m_rootItems;
    }

    private  boolean isUpdating(){
        return m_is_updating;
    }

    /**
     *Query the image by URL
     */
    public Bitmap queryImageFromUrl(final String url) {
        assert(url != null);
        // The memory cache is keyed by the full URL including any query string, while the disk
        // file name below drops the query.
        Bitmap image = m_coverImageCache.get(url);
        if (image != null)
            return image;
        String coverDir = com.mivania.mediaclassicbase.Common.Default.getCoverCachePath();
        String image_path, image_name;
        {
            // The cover directory is created on demand so the download task can write into it
            // later.
            File tmpf = new File(coverDir);
            if (tmpf.exists() == false) {
                tmpf.mkdirs();
            }
        }
        // Everything from the last '?' on is cut off so URLs that differ only in query parameters
        // share one cache file; with no '?', the whole URL is kept.
        int last_question = url.lastIndexOf('?');
        if (last_question < 0) {
            last_question = url.length();
        }
        image_name = Uri.encode(url.substring(0, last_question));
        image_path = coverDir + "/" + image_name;
        {
            File f = new File(image_path);
            if (f.exists()) {
                // Target size scales with device memory, the total divided by 1024 three times and
                // taken as gigabytes, from a 160x200 base: below 0.5 gives 40x50, 0.5 up to 1
                // gives 80x100, 1 through 1.5 keeps 160x200, above 1.5 up to 3 gives 320x400,
                // above 3 gives 480x600.
                int need_width = 160;
                int need_height = 200;
                double total_gb = com.mivania.smedia.Common.Memory.getTotalMemory() / 1024.0 / 1024.0 / 1024.0;

                if (total_gb < 0.5)
                {
                    need_width /= 4;
                    need_height /= 4;
                }
                if (total_gb < 1 && total_gb >= 0.5)
                {
                    need_width /= 2;
                    need_height /= 2;
                }
                if (total_gb > 1.5 && total_gb <= 3)
                {
                    need_width *= 2;
                    need_height *= 2;
                }
                if (total_gb > 3)
                {
                    need_width *= 3;
                    need_height *=3;
                }
                
                // If the file exists but zoomBitmapEx returns null, image stays null and control
                // falls through to a fresh download that overwrites the file.
                image = com.mivania.smedia.Common.Image.zoomBitmapEx(image_path, need_width, need_height);
                if (image != null) {
                    m_coverImageCache.put(url, image);
                    return image;
                }
            }
        }

        // Final copy so the anonymous task can put the caller's URL into the broadcast.
        final String urlbak = url;
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                String url = params[0];
                try {
                    Uri.parse(url);
                    // The kept characters include '%', '/', ':' and '?', so escapes already in the
                    // URL are left as they are while spaces and non-ASCII characters get escaped.
                    String encoded_url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                    InputStream in = new URL(encoded_url).openStream();
                    Bitmap img = BitmapFactory.decodeStream(in);
                    in.close();
                    if (img != null) {
                        // The download is stored as PNG under the query-stripped file name but not
                        // put into the memory cache; the next query after the broadcast reads it
                        // from disk at the scaled size.
                        FileOutputStream out = new FileOutputStream(image_path);
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                } catch(Exception e) {
                    com.mivania.mediaclassicbase.Common.Debug.e("%s", e.getMessage());
                    e.printStackTrace();
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Failures only log, and listeners hear nothing, so a missing cover stays missing
                // until it is queried again.
                if (result) {
                    Intent intent = new Intent();
                    intent.setAction(com.mivania.mediaclassicbase.Common.getInstance().getNotifyTag());
                    intent.putExtra("name", NOTI_CONTENT_LOADIMAGE_DONE);
                    intent.putExtra("url", urlbak);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.mediaclassicbase.Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
            }
        };
        task.execute(url);
        // Reached only on a miss, so image is null here; callers can query again when the
        // broadcast carrying this url arrives.
        return image;
    }

    /**
     *Decode the image at the given local path
     */
    public Bitmap queryImageFromFile(String path){
        assert(path != null);
        // Decodes at full size with no caching or scaling; BitmapFactory returns null when the
        // file is missing or cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        return bmp;
    }

    /**
     *Return is item obj downloaded to local storage?
     */
    public boolean itemIsDownloaded(Map item){
        assert(item != null);
        // Only DOWNLOADED_T counts; any other status reported by DownloadManager gives false.
        DownloadManager.TaskStatus stat = com.mivania.mediaclassicbase.DownloadManager.getInstance().fileStatus(item);
        return ( stat == DownloadManager.TaskStatus.DOWNLOADED_T );
    }

    /**
     *Return local file path
     */
    public String itemLocalPath(Map item){
        assert(item != null);
        return com.mivania.mediaclassicbase.DownloadManager.getInstance().filePath(item);
    }

    /**
     *Return true if the item has a list of child items
     */
    protected boolean itemIsFolder(Map dict){
        boolean isFolder = false;

        if (dict!= null){
            Object items = dict.get("items");
            // A folder is any item whose items value is a List, even an empty one.
            if (items != null && items instanceof List) {
                isFolder = true;
            }
        }
        return isFolder;
    }

    /**
     *Return the child item with the given name
     */
    protected Map findItemFromParent(Map dict, String name){
        assert(dict != null);
        assert(name != null);
        // Linear scan returning the first child whose name matches exactly; every child is
        // expected to be a Map with a String name.
        List items = (List)dict.get("items");
        if (items != null) {
            for (Object obj : items) {
                Map map = (Map) obj;
                String str = (String) map.get("name");
                if (str.equals(name))
                    return map;
            }
        }
        return null;
    }

    /**
     *Return the parent album of the given item
     */
    public Map getItemParentAlbum(Map item){
        Map parent_album = null;
        // The parent is found by dropping the last segment of relativePath and looking that prefix
        // up from the root, so a/b/c.mp4 looks up a/b; a path with no slash, or one like /x whose
        // prefix is empty, yields null.
        String relativePath = (String)item.get("relativePath");
        if (relativePath != null) {
            int idx = relativePath.lastIndexOf("/");
            if (idx >= 0) {
                String parent_items_path = relativePath.substring(0, idx);
                parent_album = queryMediaPath(parent_items_path);
            }
        }
        return parent_album;
    }

    /**
     *Return the item at the given relative path
     */
    public Map queryMediaPath(String path){
        assert(path != null);
        // Empty segments from leading, trailing or doubled slashes are dropped, so /a//b/ and a/b
        // name the same item; an empty path leaves no segments and returns null.
        String[] component_tmp = path.split("/");
        int idx;
        List<String> paths = new ArrayList<>();
        for (idx = 0; idx < component_tmp.length; idx++){
            String str = component_tmp[idx];
            if (str != null && str.length() > 0){
                paths.add(str);
            }
        }


        // The walk starts at the content object, so m_indexObject must already be loaded when this
        // runs.
        Map parent = (Map)m_indexObject.get("content");
        if (parent != null){
            for (idx = 0; idx < paths.size(); idx++){
                String str = paths.get(idx);
                parent = findItemFromParent(parent, str);
                if (parent != null){
                    // Every segment except the last must name a folder: for a/b/c, a and b need an
                    // items list while c may be any item.
                    if (idx != (paths.size() - 1) && itemIsFolder(parent) == false){
                        parent = null;
                        break;
                    }
                    if (idx == (paths.size() - 1)){
                        return parent;
                    }
                }
                else
                    return null;
            }
        }

        return null;
    }


    /**
     *get the full rtmp URL of the item
     */
    public String itemRtmpURL(Map item){
        assert(item != null);
        // The server base comes from the rtmp section, and an item's stream URL is that base
        // followed by its relativePath.
        Map map = (Map)m_indexObject.get("rtmp");
        Object[] urls;
        String rtmpURL = null;
        if (map != null){
            List rtmpurls = (List)map.get("urls");
            if (rtmpurls != null && rtmpurls instanceof  List){
                urls = rtmpurls.toArray();
                // Servers are picked in turn: with three urls and the counter at 4, index 4 % 3 =
                // 1 is used and the counter becomes 5.
                rtmpURL = (String)urls[m_index_count % rtmpurls.size()];
                m_index_count++;
            }
            // When there is no urls list, the section's single url value is used instead.
            if (rtmpURL == null || rtmpURL instanceof String == false){
                rtmpURL = (String)map.get("url");
            }
            if (rtmpURL != null && rtmpURL instanceof String){
                String relativePath = (String)item.get("relativePath");
                if (relativePath != null){
                    // The base is passed through Str.fixPathEnd before relativePath is appended to
                    // it.
                    rtmpURL = com.mivania.smedia.Common.Str.fixPathEnd( rtmpURL );
                    rtmpURL += relativePath;
                }
                else
                    rtmpURL = "";
            }
            else
                rtmpURL = "";

            // The result is an empty string, never null, when the item has no relativePath, no
            // base URL is found, or the section is missing.
            return rtmpURL;
        }
        else
            return "";
    }

    /**
     *get http url
     */
    public String itemHttpUrl(Map item){
        assert(item != null);
        // Same selection and joining as itemRtmpURL but from the down section, and it advances the
        // same counter.
        Map map = (Map)m_indexObject.get("down");
        Object[] urls;
        String httpURL = null;
        if (map != null){
            List httpurls = (List)map.get("urls");
            if (httpurls != null && httpurls instanceof  List){
                urls = httpurls.toArray();
                httpURL = (String)urls[m_index_count % httpurls.size()];
                m_index_count++;
            }
            if (httpURL == null || httpURL instanceof String == false){
                httpURL = (String)map.get("url");
            }
            if (httpURL != null && httpURL instanceof String){
                String relativePath = (String)item.get("relativePath");
                if (relativePath != null){
                    httpURL = com.mivania.smedia.Common.Str.fixPathEnd( httpURL );
                    httpURL += relativePath;
                }
                else
                    httpURL = "";
            }
            else
                httpURL = "";

            return httpURL;
        }
        else
            return "";
    }

    public String itemHttpUserName(){
        // Both credential getters read the down section regardless of any item, and return null
        // when the section or the key is absent.
        Map map = (Map) m_indexObject.get("down");
        if (map != null){
            String user = (String)map.get("user");
            return user;
        }
        else
            return null;
    }

    public String itemHttpPassword(){
        Map map = (Map) m_indexObject.get("down");
        if (map != null){
            String user = (String)map.get("pwd");
            return user;
        }
        else
            return null;
    }

    public void asyncRefresh(){
        // A request made while another refresh runs is dropped, not queued, and no extra broadcast
        // is sent for it.
        if (isUpdating()) return;
        final String url = com.mivania.mediaclassicbase.Common.getInstance().getIndexURL();
        m_is_updating = true;

        AsyncTask<Void, Void, Map> task = new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... params) {
                Map idx_obj = null;

                try {
                    OkHttpClient client = new OkHttpClient();

                    //
                    // 1. try downloading index file
                    //
                    Request request = new Request.Builder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .url(url)
                            .build();

                    // FORCE_NETWORK on the request makes OkHttp skip any cached response, so the
                    // index is fetched from the server each time.
                    Response response = client.newCall(request).execute();
                    byte[] org_data = response.body().bytes();
                    if (org_data == null) {
                        idx_obj = null;
                    }
                    else {
                        //
                        // 2. decrypt the data
                        //
                        byte[] dec_data = com.mivania.mediaclassicbase.Common.Crypt.decryptNetData(org_data);
                        if ( dec_data != null ){
                            //
                            // 3. translate to json string
                            //
                            String jsonStr = com.mivania.smedia.Common.FileUtil.readStringFromBinary(dec_data);

                            //
                            // 4. parse by gson
                            //
                            idx_obj = loadContentFromString(jsonStr);
                            // Only a successful parse lets the original, still-encrypted bytes be
                            // written over the index file, which loadContentFromFile can decrypt
                            // on the next start; a tree without root items is still saved here.
                            if (idx_obj == null) {
                                idx_obj = null;
                            } else {
                                //
                                // 5. save to disk
                                //
                                com.mivania.smedia.Common.FileUtil.saveDataToFile(com.mivania.mediaclassicbase.Common.Default.getIndexDataPath(), org_data, true);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    idx_obj = null;
                }
                return idx_obj;
            }

            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Map idx_obj) {
                if (idx_obj != null){
                    // The new tree replaces the current one only if it has root items; otherwise
                    // the old index stays and status reports false.
                    Map[] rootItems = getRootItemsFromIndexObject(idx_obj);

                    if (rootItems == null){
                        com.mivania.mediaclassicbase.Common.Debug.w("invalid index object");
                    } else {
                        m_indexObject = idx_obj;
                        m_rootItems = rootItems;
                    }
                    Intent intent = new Intent();
                    intent.setAction(com.mivania.mediaclassicbase.Common.getInstance().getNotifyTag());
                    intent.putExtra("name", NOTI_CONTENT_UPDATE_DONE);
                    intent.putExtra("status", rootItems != null);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.mediaclassicbase.Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction(com.mivania.mediaclassicbase.Common.getInstance().getNotifyTag());
                    intent.putExtra("name", NOTI_CONTENT_UPDATE_DONE);
                    intent.putExtra("status", false);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.mediaclassicbase.Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
                // Cleared on both outcomes so the next asyncRefresh call can start a task.
                m_is_updating = false;
            }
        };
        task.execute();
    }

    /**
     *Load index.data from given local file
     *Return index object, or null if it is invalid
     */
    protected Map loadContentFromFile(String path){
        assert(path != null);
        Map idx_obj = null;
        // The disk file holds the same encrypted bytes the server sends, so it goes through the
        // same decrypt and parse steps as asyncRefresh; a missing file, failed decrypt or bad JSON
        // all give null.
        byte[] data = com.mivania.smedia.Common.FileUtil.loadDataFromFile(path);
        if (data != null) {
            data = com.mivania.mediaclassicbase.Common.Crypt.decryptNetData(data);
            if ( data != null ){
                String jsonStr = com.mivania.smedia.Common.FileUtil.readStringFromBinary(data);
                idx_obj = loadContentFromString(jsonStr);
            }
        }

        return idx_obj;
    }

    protected Map loadContentFromString( String jsonStr ){
        Map dict = null;
        try {
            JsonParser p = new JsonParser();
            // Any parse error, or a top-level value that is not a JSON object (getAsJsonObject
            // throws), is caught and turned into null.
            JsonElement jelement = p.parse(jsonStr);
            JsonObject jobject = jelement.getAsJsonObject();
            dict = com.mivania.smedia.Common.Json.toMap(jobject);
        }
        catch(Exception e) {
            e.printStackTrace();
            dict = null;
        }

        return dict;
    }

    /**
     *Extraction of root project attributes
     */
    protected Map[] getRootItemsFromIndexObject(Map idx_obj){
        Map[] items = null;
        assert(idx_obj != null);

        if (idx_obj == null) {
            com.mivania.mediaclassicbase.Common.Debug.w("invalid idx_obj");
            return items;
        }

        // The result is null when there is no content section or its items list is missing or
        // empty; each element is cast to Map, so items must hold objects.
        if (idx_obj.get("content") != null){
            Map map = (Map)idx_obj.get("content");

            if (map != null){
                List root_items = (List)map.get("items");
                if (root_items != null && root_items.size() > 0 ){
                    items = new Map[root_items.size()];
                    int i = 0;
                    Iterator crunchifyIterator = root_items.iterator();
                    while (crunchifyIterator.hasNext())
                    {
                        Map obj = (Map)crunchifyIterator.next();
                        items[i] = obj;
                        i++;
                    }
                }
            }

        }
        return items;
    }

    /**
     *Load json content from local file AND setup data-structure for it
     */
    protected boolean loadAndSetupFromContentFile(String path){
        boolean loaded = false;
        try {
            // Fields are assigned only when both the tree and its root items are valid, so a
            // failed load leaves the previous index untouched; exceptions are caught and count as
            // failure.
            Map idx_obj = loadContentFromFile(path);
            if (idx_obj != null) {
                Map[] items = getRootItemsFromIndexObject(idx_obj);
                if (items != null) {
                    m_indexObject = idx_obj;
                    m_rootItems = items;
                    loaded = true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return loaded;
    }

    //
    // load all content to memory
    //
    // return of boolean not use now, please see notification for event after
    // loading process
    //
    public boolean load(Context ctx){
        // The disk read runs off the main thread, and the result and follow-up steps arrive in
        // onPostExecute.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... urls) {
                boolean success = true;
                String indexPath = com.mivania.mediaclassicbase.Common.Default.getIndexDataPath();
                com.mivania.mediaclassicbase.Common.Debug.m(indexPath);
                // 1. load from disk
                success = loadAndSetupFromContentFile(indexPath);

                // 2. if load failed, delete the data file and try again
                if (success == false) {
                    // delete the original data file
                    File f = new File(indexPath);
                    // On failure the index file is deleted and the same path is read again.
                    f.delete();
                    indexPath = com.mivania.mediaclassicbase.Common.Default.getIndexDataPath();
                    success = loadAndSetupFromContentFile(indexPath);
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // favorites are looked up in the catalogue, so they load once it is in
                FavoriteManager.getInstance().load(ctx);
                // notify that loading is done
                Intent intent = new Intent();
                // The broadcast goes out whether or not the disk load worked, with status carrying
                // the result, and the network refresh runs after it in either case.
                intent.setAction(com.mivania.mediaclassicbase.Common.getInstance().getNotifyTag());
                intent.putExtra("name", NOTI_CONTENT_LOAD_DONE);
                intent.putExtra("status", result);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.mediaclassicbase.Common.getInstance().getContext());
                lbm.sendBroadcast(intent);

                // trigger refresh for update
                asyncRefresh();
            }
        };
        task.execute();
        // Always true; the real outcome arrives later in the NOTI_CONTENT_LOAD_DONE broadcast.
        return true;
    }

    public boolean save() {
        // Does nothing; the index file is written only by asyncRefresh.
        return true;

    }

    private static ContentManager m_instance;

    public static ContentManager getInstance(){
        // Created on the first call and reused afterwards; the check takes no lock.
        if (m_instance == null){
            m_instance = new ContentManager();
        }
        return m_instance;
    }

    /**
     *LowMemory release resources
     */
    public void onLowMemory(){
        // Frees only the in-memory bitmaps; cover files on disk stay and are decoded again on the
        // next query.
        m_coverImageCache.clear();
    }
}
