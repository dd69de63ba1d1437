// Stands in for the GDT (Tencent 广点通) SDK's banner size com.qq.e.ads.banner.ADSize.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
