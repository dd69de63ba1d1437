/*
 * Callback interface through which the video manager reports events with a description.
 */
package com.mivania.adlayer;

public interface ADLVideoManagerListener {
    void videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent evt, String desc);
}
