/*
 * Follows the same flow as c$1. When run, it fills a new h via b.a().a(h, null) and, only if its f
 * field is false, hands c.access$6400 an a built from the URL and flag with true as the third
 * argument. Exceptions are dropped.
 */
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

public final class c$3 extends Thread
{
    final boolean val$b;
    final String val$a;
    final c val$c;

    public c$3(c pinger, String clickUrl, boolean canRedirect) {
        super();
        this.val$c = pinger;
        this.val$a = clickUrl;
        this.val$b = canRedirect;
    }

    @Override
    public final void run()
    {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                a click = new a(this.val$a, this.val$b, true, c.j.a + 1);
                c.access$6400(this.val$c, click);
            }
        } catch (Exception e) {
        }
    }
}
