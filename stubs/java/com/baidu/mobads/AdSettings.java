// Stands in for the Baidu Mobads SDK's com.baidu.mobads.AdSettings: the keywords are not used.
package com.baidu.mobads;

public class AdSettings {
    public static void setKey(String[] keywords) {
    }
}
