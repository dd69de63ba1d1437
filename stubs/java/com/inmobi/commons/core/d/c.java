// Stands in for the InMobi SDK's error reporter com.inmobi.commons.core.d.c: there is no telemetry
// server, so an error is logged.
package com.inmobi.commons.core.d;

import android.util.Log;

public final class c {
    private static final c m_instance = new c();

    public static c a() {
        return m_instance;
    }

    public void a(b event) {
        Log.w("InMobi", "SDK error", event.a);
    }
}
