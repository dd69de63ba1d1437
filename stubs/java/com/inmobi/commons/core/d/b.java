// Stands in for the InMobi SDK's error event com.inmobi.commons.core.d.b: it carries the exception.
package com.inmobi.commons.core.d;

public final class b {
    final Throwable a;

    public b(Throwable e) {
        a = e;
    }
}
