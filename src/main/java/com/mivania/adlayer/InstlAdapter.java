/*
 * Base class of the interstitial adapters: it holds the shared status and listener, and its
 * default methods do nothing and report failure, so a subclass must override them to load or show
 * anything.
 */
package com.mivania.adlayer;

import android.app.Activity;

public class InstlAdapter {
    protected ADLInstlManager.InstlADStatus     m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
    protected ADLInstlManagerListener      m_listener = null;
    
    public void setListener(ADLInstlManagerListener listener) {
        m_listener = listener;
    }
    
    public ADLInstlManagerListener getListener() {
        return m_listener;
    }
    
    public String name() {
        return "";
    }
    
    public boolean reset(Records.InstlADInfoRecord rec) {
        return false;
    }
    
    public boolean loadAD(Activity parent) {
        return false;
    }
    
    public boolean showAD(Activity parent) {
        return false;
    }

    /**
     * Only the presented state counts, so a loading or loaded ad returns false.
     */
    public boolean adIsShowing() {
        return (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD);
    }

    public ADLInstlManager.InstlADStatus adStatus() { return m_status;}
    
    public void onCheckADView() {
    }
}
