// Stands in for the InMobi SDK's click record com.inmobi.rendering.click.a, as far as the click
// threads c$1..3 use it: they only make one.
package com.inmobi.rendering.click;

import java.util.Map;

final class a {
    a(String url, boolean canRedirect, boolean inWebView, int retries) {
    }

    a(String url, Map params, boolean inWebView, int retries) {
    }
}
