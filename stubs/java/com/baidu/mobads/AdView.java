// Stands in for the Baidu Mobads SDK's banner com.baidu.mobads.AdView: it loads when created, then
// shows the solid 广告 Baidu view and reports onAdReady; a tap reports onAdClick.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import standin.AdCreative;

public class AdView extends TextView {
    private AdViewListener m_listener = null;

    public static void setAppSid(Context context, String appSid) {
    }

    public AdView(Context context, String adPlaceId) {
        super(context);
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                AdCreative.banner(AdView.this, "Baidu");
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_listener.onAdClick(new JSONObject());
                    }
                });
                m_listener.onAdReady(AdView.this);
            }
        });
    }

    public void setListener(AdViewListener listener) {
        m_listener = listener;
    }
}
