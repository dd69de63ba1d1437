// Stands in for the InMobi SDK's com.inmobi.ads.InMobiAdRequestStatus; the stand-in's loads do not
// fail, so none is made.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private String m_message;

    public InMobiAdRequestStatus(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
