/*
 * Holds one shared instance that forwards app configuration into Common and drives process-wide
 * setup and persistence. init must come first: it stores the context that load reads back from
 * Common, and points the media library at a working folder under the home directory before
 * starting it. load reads each manager's data from disk, save writes it back, and uninit shuts the
 * media library down.
 */
package com.mivania.mediaclassicbase;

import android.content.Context;
import android.graphics.Bitmap;

import com.mivania.smedia.sMedia;

public class MediaClassicBase {

    private static MediaClassicBase m_instance = null;

    public static MediaClassicBase getInstance() {
        if (m_instance == null)
            m_instance = new MediaClassicBase();

        return m_instance;
    }

    /**
     * The context goes into Common before the working directory is built, and the library is
     * initialised only after its context and directory are set.
     */
    public boolean init(Context context) {
        assert (context != null);

        Common.getInstance().setContext(context);

        sMedia.getInstance().setContext(context);
        sMedia.getInstance().setWorkingDirectory(Common.Default.getHomeDirectory() + "/sMedia");
        sMedia.getInstance().Init();

        return true;
    }

    public void uninit() {
        sMedia.getInstance().UnInit();
    }

    /**
     * Settings load first, before the content, download, history and recommend managers.
     */
    public void load() {
        Settings.getInstance().load(Common.getInstance().getContext());
        ContentManager.getInstance().load(Common.getInstance().getContext());
        DownloadManager.getInstance().load(Common.getInstance().getContext());
        PlayHistoryManager.getInstance().load(Common.getInstance().getContext());
        RecommendsManager.getInstance().load(Common.getInstance().getContext());
    }

    /**
     * Writes favourites too, which load does not read; settings are written last.
     */
    public void save() {

        RecommendsManager.getInstance().save();
        FavoriteManager.getInstance().save();
        PlayHistoryManager.getInstance().save();

        ContentManager.getInstance().save();
        DownloadManager.getInstance().save();
        Settings.getInstance().save();
    }

    public void setAppTag(final String str) {
        Common.getInstance().setAppTag(str);
    }

    public void setUmengKey(final String key) {
        Common.getInstance().setUmengKey(key);
    }

    public void setIndexURL(final String url) {
        Common.getInstance().setIndexURL(url);
    }

    public void setADInfoURL(final String url) {
        Common.getInstance().setADInfoURL(url);
    }

    public void setPolicyURL(final String url) {
        Common.getInstance().setPolicyURL(url);
    }

    public void setRecommendsURL(final String url) {
        Common.getInstance().setRecommendsURL(url);
    }

    public void setImageNoCover(final Bitmap nocover) {
        Common.getInstance().setImageNoCover(nocover);
    }

    public void setImageLogoResId(final int id) {
        Common.getInstance().setImageLogoResId(id);
    }

    public void setChannelID(final String cid) {
        Common.getInstance().setChannelID(cid);
    }

    public void setADInfoData(final byte data[]) {
        Common.getInstance().setADInfoData(data);
    }

    public void setIndexData(final byte data[]) {
        Common.getInstance().setIndexData(data);
    }

    public void setMenuBackgroundImageResources(final int res) {
        Common.getInstance().setMenuBackgroundImageResources(res);
    }

    public void setUIToolbarColorResource(final int color_res) {
        Common.getInstance().setUIToolbarColorResource(color_res);
    }

    public void setAppName(final String name) { Common.getInstance().setAppName(name); }
}
