// Stands in for the Baidu Mobads SDK's com.baidu.mobads.BaiduManager: nothing to set up.
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {
    public static void init(Context context) {
    }
}
