// Stands in for the Baidu Mobads SDK's splash listener com.baidu.mobads.SplashAdListener.
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdPresent();

    void onAdClick();
}
