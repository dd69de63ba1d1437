/*
 * Base splash adapter that stores a listener and returns defaults: an empty name, a reset that
 * reports failure, and a no-op loadAndShow.
 */
package com.mivania.adlayer;

import android.app.Activity;

public class SplashAdapter {
    protected ADLSplashManagerListener m_listener = null;
    public void setListener(ADLSplashManagerListener  listener) {
        m_listener = listener;
    }
    public ADLSplashManagerListener getListener() {
        return  m_listener;
    }
    public String   name() {
        return  "";
    }
    /**
     * Returns false for any record, so a plain SplashAdapter never accepts a configuration.
     */
    public boolean  reset(Records.SplashADInfoRecord  rec) {
        return  false;
    }
    public void     loadAndShow(Activity parent) {}
}
