// Stands in for the GDT (Tencent 广点通) SDK's com.qq.e.comm.util.AdError; the stand-in's loads do
// not fail, so none is made.
package com.qq.e.comm.util;

public class AdError {
    private String m_errorMsg;

    public AdError(String errorMsg) {
        m_errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return m_errorMsg;
    }
}
