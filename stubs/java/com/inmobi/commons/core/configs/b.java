// Stands in for the InMobi SDK's config store com.inmobi.commons.core.configs.b: there is no config
// server, so a config keeps its defaults.
package com.inmobi.commons.core.configs;

public final class b {
    private static final b m_instance = new b();

    public static b a() {
        return m_instance;
    }

    public void a(h config, Object listener) {
    }
}
