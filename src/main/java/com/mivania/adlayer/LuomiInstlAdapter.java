/*
 * Drives a DRAgent interstitial view. loadAD requests a MESSAGE_BIG_IMG view and keeps it in
 * m_adView once OnLoadAd delivers it. showAD then stores that view in ADLayer's object store under
 * a fresh tag and starts ADTransparentBackground2 with the tag. A local broadcast receiver,
 * registered by reset, listens on ADLayer's notify action and clears the view, tag and status when
 * a broadcast carries the tag of the ad being shown. reset must come before a show, or no receiver
 * exists to release the shown view.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brarefen.hx.ad.ADType;
import com.brarefen.hx.ad.DRAgent;
import com.brarefen.hx.ad.IAdSuccessBack;

import java.lang.ref.WeakReference;

public class LuomiInstlAdapter extends InstlAdapter {
    /**
     * Non-null means a loaded view waits to be shown, and loadAD sends no request while it is set.
     */
    private View                            m_adView = null;
    /**
     * Tag the view was stored under for the current show, matched against the broadcast's id
     * extra; empty when nothing is showing.
     */
    private String                          m_adobjID = "";
    /**
     * The registered receiver, or null when none is registered.
     */
    private BroadcastReceiver               m_receiver = null;
    private WeakReference<LuomiInstlAdapter> m_weakSelf = new WeakReference<LuomiInstlAdapter>(this);
    
    @Override
    public String name() {
        return "luomi";
    }
    
    @Override
    public boolean reset(Records.InstlADInfoRecord rec) {
        assert(rec != null);
        if(!rec.isWorking) {
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            m_adView = null;
            unregisterNotifications();
            return false;
        } else {
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            m_adView = null;
            // Each working reset replaces the receiver of an earlier reset.
            unregisterNotifications();
            registerNotifications();
            return true;
        }
    }
    
    @Override
    public boolean loadAD(Activity parent) {
        if(m_adView == null) {
            // Status stays NOT_INIT rather than loading while the request is pending; only the
            // callbacks below advance it.
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            DRAgent.getInstance().getOpenView(parent.getApplicationContext(), ADType.MESSAGE_BIG_IMG, true, new IAdSuccessBack() {
                @Override
                public void onError(String s) {
                    // m_adView is null on this path, so a later loadAD sends another request.
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onClick(String s) {
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                    }
                }

                // OnSuccess is ignored for interstitials; no event is forwarded.
                @Override
                public void OnSuccess(String s) {
                }

                @Override
                public void OnLoadAd(View view) {
                    m_adView = view;
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                    }
                }
            });
        }
        return true;
    }


    
    @Override
    public boolean showAD(Activity parent) {
        // A show needs both a view and the loaded status. Any other state clears both, so the next
        // loadAD requests a fresh view.
        if(m_adView != null && m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
            m_adobjID = ADLayer.getInstance().getUniqueTag();

            // send it to transparent activity
            Intent intent = new Intent(parent, ADTransparentBackground2.class);
            intent.putExtra("id", m_adobjID);
            // A View cannot travel in Intent extras, so it goes through ADLayer's object store,
            // keyed by the tag in the "id" extra.
            ADLayer.getInstance().putObject(m_adobjID, m_adView);
            // The request code comes from ADLayer.getUniqueID and is not kept by this adapter.
            final int instlReqID = ADLayer.getInstance().getUniqueID();
            parent.startActivityForResult(intent, instlReqID);
            return true;
        } else {
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            m_adView = null;
            return false;
        }
    }
    
    @Override
    public void onCheckADView() {
    }

    protected void registerNotifications() {
        // Register and unregister both get the manager from ADLayer's activity, so they use the
        // same LocalBroadcastManager.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ADLayer.getInstance().getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ADLayer.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An exception in onReceive, such as a NullPointerException from a missing action
                // or id extra, is caught and printed instead of being thrown.
                try {
                    final String action = intent.getAction();
                    if(action.equals(ADLayer.getInstance().getNotifyTag())) {
                        final String id = intent.getStringExtra("id");
                        // Only the broadcast for this adapter's current show clears state. An id
                        // from another show does not match, and after clearing, the tag is empty.
                        if(id.equals(m_adobjID)) {
                            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                            m_adView = null;
                            m_adobjID = "";
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications() {
        // Does nothing when no receiver is registered, so reset can call it every time.
        if(m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ADLayer.getInstance().getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }
}
