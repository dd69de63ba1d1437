/*
 * When run, fills a new h via b.a().a(h, null) and, only if its f field is false, builds an a from
 * the stored URL and flag, with false as the third argument, and hands it to c.access$6400. Any
 * exception is dropped silently.
 */
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

public final class c$1 extends Thread
{
    final boolean val$b;
    final String val$a;
    final c val$c;

    public c$1(c pinger, String clickUrl, boolean canRedirect) {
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
                a click = new a(this.val$a, this.val$b, false, c.j.a + 1);
                c.access$6400(this.val$c, click);
            }
        } catch (Exception e) {
        }
    }
}
