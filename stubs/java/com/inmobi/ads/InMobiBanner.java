// Stands in for the InMobi SDK's com.inmobi.ads.InMobiBanner: empty until load, which shows the
// solid 广告 InMobi view and reports onAdLoadSucceeded; a tap reports onAdInteraction.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import standin.AdCreative;

public class InMobiBanner extends TextView {
    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner inMobiBanner);

        void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus);

        void onAdDisplayed(InMobiBanner inMobiBanner);

        void onAdDismissed(InMobiBanner inMobiBanner);

        void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map);

        void onUserLeftApplication(InMobiBanner inMobiBanner);

        void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map);
    }

    private BannerAdListener m_listener = null;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdListener listener) {
        m_listener = listener;
    }

    public void load() {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                AdCreative.banner(InMobiBanner.this, "InMobi");
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_listener.onAdInteraction(InMobiBanner.this, new HashMap<Object, Object>());
                    }
                });
                m_listener.onAdLoadSucceeded(InMobiBanner.this);
            }
        });
    }
}
