/*
 * Base for banner adapters: it holds the listener subclasses report to. Its defaults return no
 * view, an empty name and false from loadWithADInfo until overridden.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

public class BannerAdapter extends ADLBanner {

    public void setListener(ADLBannerManagerListener listener) {
        m_listener = listener;
    }

    public ADLBannerManagerListener getListener() {
        return m_listener;
    }

    @Override
    public View adView() {
        return null;
    }

    String name() {
        return "";
    }

    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity parent) {
        return false;
    }

    protected ADLBannerManagerListener m_listener;
}
