// Stands in for the Baidu Mobads SDK's banner listener com.baidu.mobads.AdViewListener.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
    void onAdReady(AdView adView);

    void onAdFailed(String reason);

    void onAdClick(JSONObject info);
}
