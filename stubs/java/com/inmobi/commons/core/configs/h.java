// Stands in for the InMobi SDK's click config com.inmobi.commons.core.configs.h: a is the number of
// ping retries, f turns click pinging off.
package com.inmobi.commons.core.configs;

public final class h {
    public int a = 3;
    public boolean f = false;
}
