// Stands in for Umeng analytics' com.umeng.analytics.MobclickAgent (6.1.4 is served, but it posts
// to Umeng's own hosts): each event is logged with android.util.Log under the tag "MobclickAgent" as
// "<event id> <attributes>"; sessions and settings need nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static class UMAnalyticsConfig {
        public UMAnalyticsConfig(Context context, String appkey, String channelId, EScenarioType type,
                                 boolean isCrashEnable) {
        }
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
    }

    /**
     * Empty here, while Umeng's onResume starts the session it counts.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i("MobclickAgent", eventId + " " + map);
    }
}
