/*
 * Abstract SurfaceView base that declares what a concrete renderer must provide. That covers
 * redrawing, clearing and resetting the view, quality, aspect-ratio mode and color-space settings,
 * a native handle, a start and stop lifecycle, a subtitle effect switch, and showing a bitmap. The
 * constants give the integer values defined here for those settings.
 */
package com.mivania.smedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.SurfaceView;

public abstract class RenderView extends SurfaceView
{
    /**
     * Color-space values defined for setColorSpace and colorSpace.
     */
    public static int     COLORSPACE_BT_601 = 0;
    public static int     COLORSPACE_BT_709 = 1;

    /**
     * Quality values defined for setQuality and quality.
     */
    public static int     RENDER_QUALITY_Default  = 0;
    public static int     RENDER_QUALITY_Best   = 1;
    public static int     RENDER_QUALITY_Fast   = 2;

    /* 渲染模式 */
    public static int     OUT_ASPECT_MODE_RenderAspect = 0;    // 渲染视纵横比
    public static int     OUT_ASPECT_MODE_VideoAspect = 1;    // 视频源纵横比
    public static int     OUT_ASPECT_MODE_CustomAspect = 2;    // 自定义

    public RenderView(Context context) {
        super(context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * SurfaceView's four-argument constructor exists only from API level 21, hence the annotation.
     */
    @RequiresApi(api = 21)
    public RenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void redisplayView();
    public abstract void clearView();
    public abstract void resetView();

    public abstract void setQuality(int quality);
    public abstract int quality();
    /**
     * The OUT_ASPECT_MODE_* constants are the values defined here for this setting.
     */
    public abstract void setOutAspectRatioMode(int mode);
    public abstract int outAspectRatioMode();

    public abstract void setColorSpace(int colorSpace);
    public abstract int colorSpace();
    /**
     * Exposes a native handle as a long to code outside the view.
     */
    public abstract long getNativeHandle();

    public abstract boolean start();    // 启动渲染器
    public abstract boolean isStarted();    // 渲染器是否有效
    public abstract void stop();    // 关闭渲染器

    public abstract boolean subtitleEffectIsEnabled();
    public abstract void enableSubtitleEffect(boolean isEnable);

    public abstract  void showImage(Bitmap bmp);
}
