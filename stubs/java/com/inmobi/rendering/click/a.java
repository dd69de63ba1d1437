// Stands in for the InMobi SDK's click record com.inmobi.rendering.click.a, as far as the click
// threads c$1..3 use it: b is the click URL.
package com.inmobi.rendering.click;

import java.util.Map;

final class a {
    final String b;

    a(String url, boolean canRedirect, boolean inWebView, int retries) {
        b = url;
    }

    a(String url, Map params, boolean inWebView, int retries) {
        b = url;
    }
}
