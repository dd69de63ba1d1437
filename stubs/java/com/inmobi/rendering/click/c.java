// Stands in for the InMobi SDK's click pinger com.inmobi.rendering.click.c, with only what its
// click threads c$1..3 use. No click is pinged: there is no ad server to ping.
// c must keep no anonymous or inner classes: their class files would clash with c$1..3.
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

public final class c {
    /** The click config; j.a is the number of ping retries. */
    static h j = new h();

    static void access$6400(c pinger, a click) {
    }
}
