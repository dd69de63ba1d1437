/*
 * Base video adapter that stores a listener and a status and returns defaults: loading, showing
 * and reset all report false. m_status starts at NOT_INIT and nothing here changes it, so
 * adIsShowing is false and adStatus stays NOT_INIT unless a subclass updates m_status.
 */
package com.mivania.adlayer;

import android.app.Activity;

public class VideoAdapter {
    protected ADLVideoManager.VideoADStatus m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
    protected ADLVideoManagerListener  m_listener = null;
    public void setListener(ADLVideoManagerListener  listener) {
        m_listener = listener;
    }
    public ADLVideoManagerListener  getListener() {
        return  m_listener;
    }
    public String   name() {
        return  "";
    }
    public boolean  reset(Records.VideoADInfoRecord  rec) {
        return  false;
    }
    public boolean  loadAD(Activity parent) {
        return false;
    }
    public boolean  showAD(Activity parent, String screenID, ADLVideoManager.Action action) {
        return false;
    }
    public boolean  adIsShowing() {
        // True only when m_status is SHOWING, so it always agrees with adStatus().
        return  (m_status == ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_SHOWING);
    }
    public ADLVideoManager.VideoADStatus adStatus() {
        return  m_status;
    }

    public void     onCheckADView() {}  //check whether ad view is alive (show or not)
}
