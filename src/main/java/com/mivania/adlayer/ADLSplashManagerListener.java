/*
 * Callback interface through which the splash manager reports events with a description.
 */
package com.mivania.adlayer;

public interface ADLSplashManagerListener {
    void splashManagerDidGetEvent(ADLSplashManager.SplashEvent evt, String desc);
}
