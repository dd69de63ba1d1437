/*
 * Single callback taking an InstlEvent and a message; the manager hands it to each adapter.
 */
package com.mivania.adlayer;

public interface ADLInstlManagerListener {
	void instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent event, String message);
}
