// Stands in for the InMobi SDK's com.inmobi.sdk.InMobiSdk: nothing to set up.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    public static void init(Context context, String accountId) {
    }
}
