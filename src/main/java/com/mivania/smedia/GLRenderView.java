/*
 * Draws frames and images onto this view's surface through a native renderer addressed by a long
 * handle, and exposes that handle through getNativeHandle. start creates the renderer and binds it
 * to the holder's surface, stop unbinds and destroys it, and reset rebinds an existing renderer or
 * falls back to start. Every constructor registers the view as its own SurfaceHolder callback, so
 * surfaceChanged drives reset, and surfaceDestroyed stops the renderer and unbinds the window
 * while keeping the handle. The view-transform and subtitle calls check isStarted, and are skipped
 * or return defaults while no renderer is running.
 */
package com.mivania.smedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

public class GLRenderView extends RenderView implements SurfaceHolder.Callback {
    /**
     * Registering this view as the holder's callback is what ties the renderer's life to the
     * surface; without it, reset would never run on surface changes.
     */
    private void setupListener() {
        SurfaceHolder sh = getHolder();
        sh.addCallback(this);
    }

    public GLRenderView(Context context) {
        super(context);
        setupListener();
    }

    public GLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public GLRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GLRenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupListener();
    }

    /**
     * Calls stop so a renderer still held when the view is collected is unbound and destroyed; any
     * throwable is printed rather than rethrown.
     */
    @Override
    public void finalize() {
        try {
            this.stop();
            super.finalize();
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no renderer exists, including after stop or after a failed start or reset.
     */
    @Override
    public long getNativeHandle() {
        return m_render_hdl;
    }

    /**
     * Without a renderer the call is ignored and the value is not remembered for a later start.
     */
    @Override
    public void setColorSpace(int cp) {
        if(m_render_hdl != 0)
            render_set_colorspace(m_render_hdl, cp);
    }

    @Override
    public int colorSpace() {
        return render_get_colorspace(m_render_hdl);
    }

    @Override
    public void setQuality(int quality) {
        render_set_quality(m_render_hdl, quality);
    }

    @Override
    public int quality() {
        return render_get_quality(m_render_hdl);
    }

    @Override
    public void setOutAspectRatioMode(int outAspectRatioMode) {
        render_set_outaspect_ratio_mode(m_render_hdl, outAspectRatioMode);
    }

    @Override
    public int outAspectRatioMode() {
        return render_get_outaspect_ratio_mode(m_render_hdl);
    }

    /**
     * The bitmap is converted by Common.Image.bitmap2RGBABytes and passed on with its own width
     * and height. Nothing is shown for a null bitmap, for a missing renderer or for a failed
     * conversion.
     */
    @Override
    public void showImage(Bitmap bmp) {
        do {
            if(bmp == null || m_render_hdl == 0)
                break;

            byte[] bmp_data = Common.Image.bitmap2RGBABytes(bmp);
            if(bmp_data == null)
                break;

            render_show_image(m_render_hdl, bmp_data, bmp.getWidth(), bmp.getHeight());
        } while(false);
    }

    /**
     * With no handle this behaves like start. Otherwise the running renderer is stopped, bound to
     * the holder's current surface and started again. If that start fails, the renderer is
     * destroyed and the handle zeroed, so the next reset goes through start and creates a fresh
     * one.
     */
    public boolean reset() {
        boolean success = false;

        do {
            if(m_render_hdl == 0) {
                success = start();
                break;
            }

            // Stopping first means render_start below always runs on a renderer that is stopped,
            // whether it was running or had been stopped in surfaceDestroyed.
            if(render_is_started(m_render_hdl))
                render_stop(m_render_hdl);

            SurfaceHolder sh = getHolder();
            Surface surface = sh.getSurface();
            render_setwindow(m_render_hdl, surface);
            if(!render_start(m_render_hdl)) {
                render_destroy(m_render_hdl);
                m_render_hdl = 0;
                success = false;
            } else {
                success = true;
            }
        } while(false);

        return success;
    }

    /**
     * Creates a new renderer, binds it to the holder's current surface and starts it. If starting
     * fails, the renderer is destroyed and the handle reset to 0, so getNativeHandle and isStarted
     * then report none.
     */
    @Override
    public boolean start() {
        boolean success = false;

        do {
            m_render_hdl = render_create();
            if(m_render_hdl == 0)
                break;

            SurfaceHolder sh = getHolder();
            Surface surface = sh.getSurface();
            render_setwindow(m_render_hdl, surface);
            if(!render_start(m_render_hdl)) {
                render_destroy(m_render_hdl);
                m_render_hdl = 0;
                success = false;
            } else {
                success = true;
            }
        } while(false);

        return success;
    }

    /**
     * Order matters: the renderer is stopped, unbound from the window and only then destroyed.
     * Zeroing the handle makes repeated calls do nothing.
     */
    @Override
    public void stop() {
        if(m_render_hdl != 0) {
            if(render_is_started(m_render_hdl))
                render_stop(m_render_hdl);

            render_setwindow(m_render_hdl, null);
            render_destroy(m_render_hdl);
            m_render_hdl = 0;
        }
    }

    /**
     * A handle can exist while the renderer is stopped, for example between surfaceDestroyed and
     * the next surfaceChanged. The view calls below check this method, so they are skipped until
     * reset restarts the renderer.
     */
    @Override
    public boolean isStarted() {
        return m_render_hdl == 0 ? false : render_is_started(m_render_hdl);
    }

    @Override
    public void redisplayView() {
        if(isStarted())
            render_redisplay_view(m_render_hdl);
    }

    @Override
    public void resetView() {
        if(isStarted())
            render_reset_view(m_render_hdl);
    }

    @Override
    public void clearView() {
        if(isStarted())
            render_clear_view(m_render_hdl);
    }

    public void translateView(float x, float y) {
        if(isStarted())
            render_translate_view(m_render_hdl, x, y);
    }

    public void setViewScale(float sc) {
        if(isStarted())
            render_set_view_scale(m_render_hdl, sc);
    }

    /**
     * Reports 1.0, meaning no scaling, while the renderer is not running.
     */
    public float viewScale() {
        return !isStarted() ? 1.0f : render_get_view_scale(m_render_hdl);
    }

    @Override
    public boolean subtitleEffectIsEnabled() {
        return !isStarted() ? false : render_subtitle_effect_is_enabled(m_render_hdl);
    }

    @Override
    public void enableSubtitleEffect(boolean enable) {
        if(isStarted())
            render_enable_subtitle_effect(m_render_hdl, enable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Android calls this at least once after a surface is created and again on each format or size
     * change. It is therefore the point where the renderer gets its window, since surfaceCreated
     * does nothing.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.reset();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The renderer lets go of the window but keeps its handle, which the player holds; the
        // next surfaceChanged gives it the new window through reset.
        if(m_render_hdl != 0) {
            if(render_is_started(m_render_hdl))
                render_stop(m_render_hdl);
            render_setwindow(m_render_hdl, null);
        }
    }

    /**
     * Each native call below except render_create takes the handle that render_create returned.
     */
    private native static long render_create();
    private native static void render_destroy(long handle);
    private native static void render_setwindow(long handle, Surface sf);
    private native static boolean render_start(long handle);
    private native static void render_stop(long handle);
    private native static boolean render_is_started(long handle);
    private native static void render_redisplay_view(long handle);
    private native static void render_reset_view(long handle);
    private native static void render_clear_view(long handle);
    private native static void render_translate_view(long handle, float x, float y);
    private native static void render_set_view_scale(long handle, float sc);
    private native static float render_get_view_scale(long handle);
    private native static void render_set_colorspace(long handle, int cp);
    private native static int render_get_colorspace(long handle);
    private native static void render_set_quality(long handle, int quality);
    private native static int render_get_quality(long handle);
    private native static void render_set_outaspect_ratio_mode(long handle, int ar_mode);
    private native static int render_get_outaspect_ratio_mode(long handle);
    private native static void render_show_image(long handle, byte[] image_dat, int width, int height);
    private native static boolean render_subtitle_effect_is_enabled(long handle);
    private native static void render_enable_subtitle_effect(long handle, boolean enable);
    private long m_render_hdl;
}
