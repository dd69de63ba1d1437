// Stand-in for the thin downloadmanager library's DefaultRetryPolicy (com.thin.downloadmanager, not
// served by any registry): the timeout and the retries of a request whose connection fails.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    // connect and read timeout of each attempt, in ms
    int m_timeoutMs = 10000;
    // further attempts after a connection or read failure; an HTTP error answer is not retried
    int m_maxRetries = 1;

    public DefaultRetryPolicy() {
    }
}
