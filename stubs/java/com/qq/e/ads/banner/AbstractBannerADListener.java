// Stands in for the GDT (Tencent 广点通) SDK's banner listener
// com.qq.e.ads.banner.AbstractBannerADListener.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError adError);

    public abstract void onADReceiv();

    public void onADClicked() {
    }
}
