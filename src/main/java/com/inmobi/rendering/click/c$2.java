/*
 * When run, fills a new h via b.a().a(h, null) and, only if its f field is false, builds an a from
 * the URL, the parameter map and val$c, then hands it to c.access$6400.
 */
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

final class c$2 extends Thread {
    final String val$a;
    final Map val$b;
    final c this$0;
    final boolean val$c;

    c$2(c pinger, String clickUrl, Map params) {
        super();
        // Set to true for every instance, so the a built in run always gets true as its third
        // argument.
        this.val$c = true;
        this.this$0 = pinger;
        this.val$a = clickUrl;
        this.val$b = params;
    }

    @Override
    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                a click = new a(this.val$a, this.val$b, this.val$c, c.j.a + 1);
                c.access$6400(this.this$0, click);
            }
        } catch (Exception e) {
            // Failures are wrapped in b and passed to d.c.a().a rather than dropped.
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(e));
        }
    }
}
