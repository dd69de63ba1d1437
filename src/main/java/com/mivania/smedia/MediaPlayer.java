/*
 * Wraps a native media player handle and relays its events to a caller-supplied Delegate on the
 * main thread. open() creates the native player and hands it a dictionary of connection settings.
 * Events come back through onMessage: PLAYER_OPEN_DONE calls start() automatically, and
 * PLAYER_START reloads any remembered subtitle. The restart messages stop, close and reopen the
 * same item at the saved position. Nearly every query returns a neutral default (false, 0, -1,
 * null or 1.0) when no native handle exists, and many do so when nothing is playing. The usual
 * order is open or openAsync, then the automatic start, then stop and close.
 */
package com.mivania.smedia;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class MediaPlayer {
    /**
     * Used for the main looper and the Wi-Fi service; onMessage posts nothing when it is null.
     */
    private Context m_context = null;
    /**
     * Bound to the main looper, so every event handled in onMessage runs on the main thread,
     * including delegate callbacks and the start() it triggers.
     */
    private Handler m_runMessageHandler = null;

    /**
     * Native player handle; 0 means no native player exists. It is set by open(), zeroed by
     * close(), and tested before nearly every native call.
     */
    private long m_player_hdl;
    /**
     * Item given to the last open(); restart() reopens it, and close() clears it.
     */
    private FSInterface.FSIDirectoryItem m_fsi;
    private RenderView m_renderView = null;
    /**
     * Timeout and retry count are passed to player_open on each open; their setters reject
     * negative values.
     */
    private int m_timeout = 3000;
    private int m_retryCount = 3;
    /**
     * True from open() until onMessage handles PLAYER_OPEN_DONE; open() refuses while it is set,
     * and stop() and close() keep aborting until it clears.
     */
    private boolean m_isConnecting = false;
    /**
     * Set by an accepted seek and cleared on PLAYER_SEEKDONE or close(); while it is set, further
     * seeks are refused.
     */
    private boolean m_isSeeking = false;
    private boolean m_isLocalFile = false;
    private int m_audioSamples = 0;		//0 is auto, default is 0
    private int m_audioSampleFormat = 0;//0 is auto, default is 0
    private int m_audioChannelLayout = 0;//0 is auto, default is 0
    /**
     * The setters keep at most one of these two active: a loaded file path clears the index, and a
     * loaded embedded index clears the path.
     */
    private String m_loadedSubtitlePath = null;
    private int m_loadedEmbededSubtitleIndex = -1;
    /**
     * Resume fraction and restart flag: restart() sets both, start() clears the flag, and
     * PLAYER_OPEN_DONE consumes them.
     */
    private double m_startFact = 0.0;
    private boolean m_afterRestart = false;
    /**
     * Video stream index saved when the render view is removed during playback; -1 means nothing
     * is saved.
     */
    private int m_savedVideoStreamIndex = -1;

    public Delegate m_delegate = null;

    /**
     * These flags are read by start() and sent to the native side as playback options.
     */
    private boolean m_IS_ENABLE_HARDWARE_ACCELERATE = true;
    private boolean m_IS_PLAY_AUDIO_ONLY = false;
    private boolean m_IS_PLAY_AUDIO_USE_OPENSLES = true;
    /**
     * One-shot flag. PLAYER_NEED_DISABLE_HWDECODER sets it, the next start() sends hwDecoding
     * false and clears it, and a failed open also clears it.
     */
    private boolean m_disableHWAccelOnNextOpen = false;

    /**
     * Stays null if getting the Wi-Fi service or creating the lock threw; start() and stop() check
     * for that.
     */
    private WifiManager.WifiLock m_wifiLock = null;

    public boolean isEnablePreferedHardwareAccelerate() { return m_IS_ENABLE_HARDWARE_ACCELERATE; }
    public void setEnablePreferedHardwareAccelerate(boolean hwAccel) { m_IS_ENABLE_HARDWARE_ACCELERATE = hwAccel; }

    public boolean isPlayAudioOnly() { return m_IS_PLAY_AUDIO_ONLY; }
    public void setPlayAudioOnly(boolean playAudioOnly) { m_IS_PLAY_AUDIO_ONLY = playAudioOnly; }

    public boolean playAudioUseOpenSLES() {
        return m_IS_PLAY_AUDIO_USE_OPENSLES;
    }

    public void setPlayAudioUseOpenSLES(boolean useOpenSLES_OboeFirst) {
        this.m_IS_PLAY_AUDIO_USE_OPENSLES = useOpenSLES_OboeFirst;
    }

    /**
     * The handle starts at 0, so every query returns its default until open(). Any exception while
     * creating the Wi-Fi lock is printed and leaves the lock null.
     */
    public MediaPlayer(Context ctx) {
        m_player_hdl = 0;
        m_context = ctx;

        Looper looper = m_context.getMainLooper();
        m_runMessageHandler = new Handler(looper);
        try {
            WifiManager wm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
            m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "sMedia.MediaPlayer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finalize() {
        try {
            stop();
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * When not playing, only the view is stored, and start() attaches it later. During playback,
     * removing the view disables video and saves the index disableVideo returns; attaching a view
     * restores that index. Example: disableVideo returns 1, so 1 is saved; a later non-null view
     * calls setActiveVideoTrack(1) and resets the saved index to -1.
     */
    public void setRenderView(RenderView renderView) {
        // Setting the same view again changes nothing, not even the native render target.
        if (m_renderView == renderView) {
            return;
        }

        m_renderView = renderView;

        if (!isPlaying()) {
            return;
        }

        long renderHandle = 0;
        if (m_renderView != null) {
            renderHandle = m_renderView.getNativeHandle();
        }

        if (m_renderView == null) {
            if (hasValidVideoStream()) {
                m_savedVideoStreamIndex = disableVideo();
            }
        } else if (m_savedVideoStreamIndex >= 0){
            setActiveVideoTrack(m_savedVideoStreamIndex);
            m_savedVideoStreamIndex = -1;
        }

        // The native render target is updated last, with 0 when the view was removed.
        player_set_video_render(m_player_hdl, renderHandle);
    }

    public RenderView renderView() { return m_renderView; }

    /**
     * Needs an item to be held; m_fsi is null before the first open and after close().
     */
    public String mediaURI() { return m_fsi.path(); }

    public int timeout() { return m_timeout; }

    /**
     * Negative values are ignored; 0 is accepted.
     */
    public void setTimeout(int tm) { if (tm >= 0) m_timeout = tm; }

    public int retryCount() { return m_retryCount; }

    public void setRetryCount(int rc) { if (rc >= 0) m_retryCount = rc; }

    public boolean isConnecting() { return m_isConnecting; }

    public boolean isLocalFile() { return m_isLocalFile; }

    /**
     * Returns false when there is no native player.
     */
    public boolean isHardwareAccelerate() { return m_player_hdl != 0 ? player_is_hardware_accelerate(m_player_hdl) : false; }

    public int audioSamples() { return m_audioSamples; }

    /**
     * Only the four listed rates are stored; any other value, including 0, leaves the current
     * setting unchanged. The value is read at the next start().
     */
    public void setAudioSamples(int samples) {
        switch (samples) {
            case 22050:
            case 44100:
            case 48000:
            case 96000:
                m_audioSamples = samples;
                break;
            default:
                break;
        }
    }

    public int audioSampleFormat() { return m_audioSampleFormat; }

    /**
     * Only 1 to 3 are stored; other values, 0 included, keep the previous format.
     */
    public void setAudioSampleFormat(int sampleFormat) {
        switch (sampleFormat) {
            case 1://s16
            case 2://s32
            case 3://f32
                m_audioSampleFormat = sampleFormat;
                break;
            default:
                break;
        }
    }

    public int audioChannelLayout() { return m_audioChannelLayout; }

    /**
     * Only values 1 to 17 are stored; anything else keeps the current layout.
     */
    public void setAudioChannelLayout(int channelLayout) {
        switch (channelLayout) {
            case 1://mono
            case 2://stereo
            case 3://2.1
            case 4://2 surround
            case 5://3.0
            case 6: //3.0(back)
            case 7://4.0
            case 8://quad_side
            case 9://quad
            case 10://5.0
            case 11://5.0_side
            case 12://5.1
            case 13://5.1_side
            case 14://6.0
            case 15://6.0(front)
            case 16://hexagonal
            case 17://6.1
                m_audioChannelLayout = channelLayout;
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when a native player already exists or a connection is in progress. Otherwise
     * it creates the player, applies font and subtitle scale, checks the item type, resolves
     * credentials and the URI, and returns player_open's result. m_isConnecting stays true until
     * onMessage handles PLAYER_OPEN_DONE, which then calls start().
     */
    public boolean open(FSInterface.FSIDirectoryItem fsi) {
        // A non-zero handle means an item is already open; close() must run first.
        if (m_player_hdl != 0) {
            return false;
        }

        if (isConnecting()) {
            Log.w("player is connecting");
            return false;
        }

        m_player_hdl = player_create(this);

        if (m_player_hdl == 0) {
            Log.w("failed call player_create");
            return  false;
        }
        // Each new native player gets the default font and a subtitle scale of 1.2;
        // setPlayerSubtitleScale changes the scale later.
        String font_path = Common.Misc.getDefaultFontPath();
        player_set_subtitle_fontpath(m_player_hdl, font_path);
        player_set_subtitle_scale(m_player_hdl, 1.2);
        String uri = fsi.path();
        String user = "";
        String pwd = "";
        String isoPath = "";
        // Read through the accessors, so setTimeout and setRetryCount calls made before open take
        // effect.
        int retryCount = retryCount();
        int timeout = timeout();
        boolean isInISO = fsi.isInISO();
        boolean isAudio = fsi.isAudio();
        boolean isURL = fsi.isURL();
        // Only video, audio or internet-stream items continue; the empty branch just falls
        // through.
        if (fsi.isVideo() || fsi.isAudio() || fsi.isInternetStream(false)) {
            ;
        } else {
            Log.w("player not supported this file : %s", fsi.extension());
            return false;
        }

        // Credentials come from the "user" and "pwd" keys of the item's extra info.
        Dictionary extraInfo = fsi.extraInfo();
        if (extraInfo != null) {
            user = (String)extraInfo.get("user");
            pwd = (String)extraInfo.get("pwd");
        }

        // Either both credentials are sent or neither: with user "a" and no "pwd", both become "".
        if (user == null || pwd == null) {
            user = "";
            pwd = "";
        }

        // UPnP items, matched case-insensitively, are played from their "httpUri" property, with
        // "rtspUri" as fallback; other items use their path.
        if (fsi.protocol().toLowerCase().equals("upnp")) {
            uri = (String)fsi.queryProperty("httpUri");
            if (uri == null) {
                uri = (String)fsi.queryProperty("rtspUri");
            }
        }

        // A null URI here means the UPnP lookup found neither property, or the path itself was
        // null.
        if (uri == null) {
            Log.w("player not supported this file : %s", fsi.path());
            return false;
        }

        // The ISO path is looked up only for items inside an ISO; otherwise it stays "".
        if ( isInISO ) {
            isoPath = (String)fsi.queryProperty("isoPath");
            if (isoPath == null)
                isoPath = "";
        }

        // These keys and boxed values form the whole argument set given to player_open.
        Dictionary args = new Hashtable();
        args.put("uri", uri);
        args.put("user", user);
        args.put("pwd", pwd);
        args.put("isoPath", isoPath);
        args.put("retryCount", retryCount);
        args.put("timeout",timeout);
        args.put("isInISO", isInISO);
        args.put("isAudio", isAudio);
        args.put("isURL", isURL);
        // Player state changes only after every check has passed, so a rejected item leaves m_fsi
        // and the flags as they were.
        m_fsi = fsi;
        m_isConnecting = true;
        m_isSeeking = false;
        // An item counts as local exactly when it is not a URL.
        m_isLocalFile = !fsi.isURL();
        // A restart keeps the subtitle it put back, for PLAYER_START to reload.
        if (!m_afterRestart) {
            m_loadedSubtitlePath = null;
            m_loadedEmbededSubtitleIndex = -1;
        }
        return player_open(m_player_hdl, args);
    }

    /**
     * Runs open() on a new thread and always returns true; open's result is discarded. The outcome
     * shows only through the delegate callbacks and isOpen(). restart() uses this from the
     * main-thread handler.
     */
    public boolean openAsync(FSInterface.FSIDirectoryItem fsi) {
        Log.d("MediaPlayer::openAsync");
        FSInterface.FSIDirectoryItem fsi_bak = fsi;
        final MediaPlayer player = this;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                player.open(fsi_bak);
            }
        };

        new Thread(r).start();
        return true;
    }

    /**
     * Does nothing without a native handle.
     */
    public void fastAbortConnecting() {
        Log.d("MediaPlayer::fastAbortConnecting");
        if (m_player_hdl != 0) {
            player_abort_connecting(m_player_hdl);
        }
    }

    /**
     * Waits out any connection, stops playback if needed, then closes and destroys the native
     * player and resets per-item state. m_afterRestart, the hardware-decoding flag and the render
     * view survive close, which restart() relies on for the reopen.
     */
    public void close() {
        Log.d("MediaPlayer::close begin");
        if (m_player_hdl == 0) {
            return;
        }

        // Only PLAYER_OPEN_DONE handling clears m_isConnecting, so this loop aborts and polls
        // every 100 ms until that message has been processed.
        while (isConnecting()) {
            fastAbortConnecting();
            ThreadUtil.sleep(100);
        }

        if (isPlaying()) {
            stop();
        }

        // The native player is closed before it is destroyed; zeroing the handle afterwards turns
        // later calls into no-ops.
        player_close(m_player_hdl);
        player_destroy(m_player_hdl);

        m_player_hdl = 0;
        m_isConnecting = false;
        m_isLocalFile = false;
        m_isSeeking = false;
        m_fsi = null;
        m_loadedSubtitlePath = null;
        m_loadedEmbededSubtitleIndex = -1;
        Log.d("MediaPlayer::close end");
    }

    public boolean isOpen() { return (m_player_hdl == 0) ? false : player_is_open(m_player_hdl); }

    /**
     * Needs an open player that is not yet playing. fact is the start position as a fraction of
     * the duration, as restart() computes it. Device audio preferences, user audio overrides,
     * audio-only and OpenSL ES flags, and hardware decoding go in one dictionary to player_start.
     * Clearing m_afterRestart here ends any restart cycle.
     */
    public boolean start(double fact) {
        if (!isOpen()) {
            Log.w("player is not open");
            return false;
        }

        if (isPlaying()) {
            Log.w("player is playing");
            return false;
        }

        Dictionary args = new Hashtable();

        long renderHandle = 0;
        boolean isSupportedAudioLowLatency = Common.AudioUtil.getSupportedAudioLowLatency();
        int preferredFramesPerBuffer = Common.AudioUtil.getPreferredFramesPerBuffer();
        int preferredSampleRate = Common.AudioUtil.getPreferredSampleRate();
        // The device channel count is always sent as 2.
        int audioDeviceChannelCount = 2;

        if (m_renderView != null) {
            renderHandle = m_renderView.getNativeHandle();
        }
        m_startFact = fact;
        m_afterRestart = false;

        // The render target is attached before the native start; 0 when no view is set.
        player_set_video_render(m_player_hdl, renderHandle);

        args.put("fact", fact);
        args.put("isSupportedAudioLowLatency", isSupportedAudioLowLatency);
        args.put("preferredFramesPerBuffer", preferredFramesPerBuffer);
        args.put("preferredSampleRate", preferredSampleRate);
        args.put("audioDeviceChannelCount", audioDeviceChannelCount);
        args.put("user_audioSamples", m_audioSamples);
        args.put("user_audioSampleFormat", m_audioSampleFormat);
        args.put("user_audioChannelLayout", m_audioChannelLayout);
        args.put("playAudioOnly", m_IS_PLAY_AUDIO_ONLY);
        args.put("playAudioUseOpenSLES", m_IS_PLAY_AUDIO_USE_OPENSLES);
        // A pending hardware-decoder disable wins over the user preference for this one start,
        // then the flag resets.
        if (m_disableHWAccelOnNextOpen) {
            args.put("hwDecoding", false);
            m_disableHWAccelOnNextOpen = false;
        } else {
            args.put("hwDecoding", m_IS_ENABLE_HARDWARE_ACCELERATE);
        }

        // The Wi-Fi lock keeps the radio awake for network playback; it is acquired on every start
        // and released in stop(), or at once when the native start fails.
        if (m_wifiLock != null) {
            try {
                m_wifiLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean started = player_start(m_player_hdl, args);
        if (!started && m_wifiLock != null && m_wifiLock.isHeld()) {
            m_wifiLock.release();
        }
        return started;
    }

    /**
     * No-op without a native handle. It waits out any connection the same way close() does, stops
     * native playback and releases the Wi-Fi lock. Any exception from release is printed and
     * ignored. The native player stays allocated until close().
     */
    public void stop() {
        Log.d("MediaPlayer::stop begin");
        if (m_player_hdl == 0) {
            return;
        }

        while (isConnecting()) {
            fastAbortConnecting();
            ThreadUtil.sleep(100);
        }

        player_stop(m_player_hdl);

        if (m_wifiLock != null) {
            try {
                m_wifiLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("MediaPlayer::stop end");
    }


    public boolean isPlaying() { return (m_player_hdl == 0) ? false : player_is_playing(m_player_hdl); }

    public boolean hasValidVideoStream() {
        return (m_player_hdl == 0) ? false : player_has_valid_videostream(m_player_hdl);
    }

    /**
     * -1 when there is no native player.
     */
    public int activeAudioTrack() { return (m_player_hdl == 0) ?  -1 : player_active_audiotrack(m_player_hdl); }

    public boolean setActiveAudioTrack(int idx) { return (m_player_hdl == 0) ? false : player_set_active_audiotrack(m_player_hdl, idx); }

    public boolean setActiveVideoTrack(int idx) { return (m_player_hdl == 0) ? false : player_set_active_videorack(m_player_hdl, idx); }

    /**
     * The returned value is treated by setRenderView as the video stream index to restore later;
     * -1 without a handle.
     */
    public int disableAudio() { return (m_player_hdl == 0) ? -1 : player_disable_audio(m_player_hdl); }

    public int disableVideo() { return (m_player_hdl == 0) ? -1 : player_disable_video(m_player_hdl); }

    /**
     * true pauses and false resumes; the delegate hears of it through PLAYER_PAUSED or
     * PLAYER_RESUME.
     */
    public void pause(boolean is_pause) {
        if (m_player_hdl == 0) {
            return;
        }
        player_pause(m_player_hdl, is_pause);
    }

    public boolean isPaused() { return (m_player_hdl == 0) ? false : player_is_paused(m_player_hdl);}

    public boolean isSeekable() { return (m_player_hdl == 0) ? false : player_is_seekable(m_player_hdl); }

    /**
     * fact is a fraction of the duration. The seek is refused when the stream is not seekable or a
     * previous seek has not finished. m_isSeeking is set only if the native seek accepts, and
     * PLAYER_SEEKDONE clears it.
     */
    public boolean seek(double fact) {
        if (m_player_hdl == 0) {
            return false;
        }

        if (!isSeekable() || isSeeking()) {
            return false;
        }

        if (!player_seek(m_player_hdl, fact)) {
            return false;
        }

        m_isSeeking = true;
        return true;
    }

    public boolean isSeeking() { return m_isSeeking; }

    /**
     * Returns 0.0 unless something is playing; restart() divides this by duration().
     */
    public double playingDuration() { return (m_player_hdl == 0 || !isPlaying()) ? 0.0 : player_playing_duration(m_player_hdl); }

    public double duration() { return (m_player_hdl == 0) ? 0.0 : player_duration(m_player_hdl); }

    public double bufferedTime() { return (m_player_hdl == 0 || !isPlaying()) ? 0.0 : player_buffered_time(m_player_hdl); }

    public int bufferedSize() { return (m_player_hdl == 0 || !isPlaying()) ? 0 : player_buffered_size(m_player_hdl); }

    /**
     * Only works during playback. On success it remembers the path and forgets any embedded index,
     * so PLAYER_START after a restart reloads just this file.
     */
    public boolean loadSubtitle(String path) {
        if (m_player_hdl == 0 || !isPlaying()) {
            return false;
        }

        if (!player_load_subtitle(m_player_hdl, path)) {
            return false;
        }

        m_loadedSubtitlePath = path;
        m_loadedEmbededSubtitleIndex = -1;
        return true;
    }

    public String loadedSubtitlePath() { return m_loadedSubtitlePath; }

    /**
     * On success it remembers the stream index and forgets any file path, the mirror of
     * loadSubtitle.
     */
    public boolean loadEmbededSubtitle(int stream_index) {
        if (m_player_hdl == 0 || !isPlaying()) {
            return false;
        }

        if (!player_load_embeded_subtitle(m_player_hdl, stream_index)) {
            return false;
        }

        m_loadedSubtitlePath = null;
        m_loadedEmbededSubtitleIndex = stream_index;
        return true;
    }

    public int loadedEmbededSubtitleIndex() { return m_loadedEmbededSubtitleIndex;}

    /**
     * Clears both remembered subtitle choices, so a later restart reloads none.
     */
    public void unloadSubtitle() {
        if (m_player_hdl == 0 || !isPlaying()) {
            return;
        }
        player_unload_subtitle(m_player_hdl);
        m_loadedSubtitlePath = null;
        m_loadedEmbededSubtitleIndex = -1;
    }

    /**
     * Returns null when not playing or when the native side returns null. Otherwise it copies the
     * names into a new table, replacing "Track" with the localized subtitle label; for example,
     * "Track 2" becomes that label followed by " 2".
     */
    public Dictionary embededSubtitleNames() {
        if (m_player_hdl == 0 || !isPlaying()) {
            return null;
        }
        Dictionary names = player_embeded_subtitle_names(m_player_hdl);
        Dictionary localizedNames = null;
        if (names != null) {
            String subTrack = Common.Resources.getText(R.string.Sub);
            localizedNames = new Hashtable();
            for (Enumeration e = names.keys(); e.hasMoreElements();) {
                // Keys are expected to be Integer stream indexes.
                int key = (Integer)e.nextElement();
                String val = (String)names.get(key);
                if (val != null) {
                    val = val.replace("Track", subTrack);
                }
                localizedNames.put(key, val);
            }
        }
        return localizedNames;
    }
    /**
     * Same as embededSubtitleNames, but "Track" is replaced with the localized track label.
     */
    public Dictionary embededAudioTrackNames() {
        if (m_player_hdl == 0 || !isPlaying()) {
            return null;
        }
        Dictionary names = player_embeded_audiotrack_names(m_player_hdl);
        Dictionary localizedNames = null;
        if (names != null) {
            String audioTrack = Common.Resources.getText(R.string.Track);
            localizedNames = new Hashtable();
            for (Enumeration e = names.keys(); e.hasMoreElements();) {
                int key = (Integer)e.nextElement();
                String val = (String)names.get(key);
                if (val != null) {
                    val = val.replace("Track", audioTrack);
                }
                localizedNames.put(key, val);
            }
        }

        return localizedNames;
    }
    /**
     * null unless something is playing.
     */
    public int[] embededSubtitleIndexes() {
        return (m_player_hdl == 0 || !isPlaying()) ? null : player_embeded_subtitle_indexes(m_player_hdl);
    }
    public int[] embededAudioTrackIndexes() {
        return (m_player_hdl == 0 || !isPlaying()) ? null : player_embeded_audiotrack_indexes(m_player_hdl);
    }

    /**
     * Delay is in milliseconds and is ignored when not playing.
     */
    public void setSubtitleDelay(int delayMS) {
        if (m_player_hdl == 0 || !isPlaying()) {
            return;
        }
        player_set_subtitle_delay(m_player_hdl, delayMS);
    }

    public int subtitleDelay() { return (m_player_hdl == 0 || !isPlaying()) ? 0 : player_subtitle_delay(m_player_hdl); }

    /**
     * Reports normal speed, 1.0, when not playing.
     */
    public double playSpeed() { return (m_player_hdl == 0 || !isPlaying()) ? 1.0 : player_playspeed(m_player_hdl); }

    /**
     * Clamps to the range 0.5 to 2.0: 0.25 becomes 0.5, and 3.0 becomes 2.0. The equality test
     * runs before clamping, so a request of 3.0 at a current 2.0 still calls the native setter
     * with 2.0.
     */
    public void setPlaySpeed(double speed) {
        if (m_player_hdl == 0 || !isPlaying()) {
            return;
        }
        double cur_speed = playSpeed();
        if (cur_speed == speed) {
            return;
        }
        if (speed <= 0.5) {
            speed = 0.5;
        }
        if (speed >= 2.0) {
            speed = 2.0;
        }
        player_set_playspeed(m_player_hdl, speed);
    }

    /**
     * Clamps to the range 0.3 to 3.0, for example 5.0 becomes 3.0. Unlike most setters it needs
     * only a native handle, not active playback.
     */
    public void setPlayerSubtitleScale(double fact) {
        if (m_player_hdl == 0) {
            return;
        }

        if (fact < 0.3) {
            fact = 0.3;
        }

        if (fact > 3.0) {
            fact = 3.0;
        }

        player_set_subtitle_scale(m_player_hdl, fact);
    }

    /**
     * Only acts during playback. It records the position as a fraction, saves the item and
     * subtitle choices that close() wipes, restores the subtitle fields, and reopens
     * asynchronously. m_afterRestart tells open() to keep the subtitles and PLAYER_OPEN_DONE to
     * resume at m_startFact.
     */
    public void restart() {
        if (!isPlaying()) {
            return;
        }

        m_afterRestart = true;
        m_startFact = 0.0;
        // Example: 30 s played of 120 s gives a fraction of 0.25. A zero duration leaves the
        // fraction at 0.0, so playback restarts from the beginning.
        if (duration() > 0.0) {
            m_startFact = playingDuration()/duration();
        }

        FSInterface.FSIDirectoryItem item = m_fsi;
        String loadedSubPath = m_loadedSubtitlePath;
        int loadedSubIndex = m_loadedEmbededSubtitleIndex;
        stop();
        close();
        m_loadedSubtitlePath = loadedSubPath;
        m_loadedEmbededSubtitleIndex = loadedSubIndex;
        openAsync(item);
    }

    /**
     * Returns null when not open or when either native dimension is 0 or negative.
     */
    public Common.Data.Size getVideoSize() {
        if (!isOpen()) {
            return null;
        }

        int w = player_get_video_width(m_player_hdl);
        int h = player_get_video_height(m_player_hdl);

        if (w <= 0 || h <= 0) {
            return null;
        }

        return new Common.Data.Size(w, h);
    }

    public FSInterface.FSIDirectoryItem currentPlayMediaItem() {
        return m_fsi;
    }

    /**
     * May be called from any thread: each message is wrapped in a Runnable and posted to the
     * main-looper handler. Every state change and delegate call below therefore happens on the
     * main thread, in posting order.
     */
    public void onMessage(Message message) {
        final Message msg = message;
        final MediaPlayer player = this;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                switch (msg.type) {
                    case Message.PLAYER_OPEN:
                        m_isConnecting = true;
                        if (m_delegate != null) {
                            m_delegate.onOpen(m_fsi);
                        }
                        break;
                    // Clearing m_isConnecting lets the waiting loops in stop() and close() finish.
                    // The delegate hears the result before start() runs, and a restart's saved
                    // fraction is used only once.
                    case Message.PLAYER_OPEN_DONE:
                        m_isConnecting = false;
                        {
                            double fact = 0.0;
                            if (m_afterRestart) {
                                fact = m_startFact;
                                m_startFact = 0.0;
                                m_afterRestart = false;
                            }
                            if (m_delegate != null) {
                                m_delegate.onOpenDone(m_fsi, msg.status == Message.PLAYER_STATUS_OK);
                            }
                            if (msg.status == Message.PLAYER_STATUS_OK) {
                                player.start(fact);
                            } else  {
                                // A failed open drops the pending hardware-decoder disable so it
                                // does not carry over to a later open.
                                m_disableHWAccelOnNextOpen = false;
                            }
                        }
                        break;
                    // After a restart these fields hold the restored subtitle choice; after a
                    // fresh open() they were cleared, so nothing reloads.
                    case Message.PLAYER_START:
                        if (msg.status == Message.PLAYER_STATUS_OK) {
                            {
                                if (m_loadedSubtitlePath != null) {
                                    player.loadSubtitle(m_loadedSubtitlePath);
                                }
                                if (m_loadedEmbededSubtitleIndex >= 0) {
                                    player.loadEmbededSubtitle(m_loadedEmbededSubtitleIndex);
                                }

                                if (m_delegate != null) {
                                    m_delegate.onStart(m_fsi, true);
                                }
                            }
                        } else {
                            if (m_delegate != null) {
                                m_delegate.onStart(m_fsi, false);
                            }
                        }
                        break;
                    case Message.PLAYER_COMPLETED:
                        if (m_delegate != null) {
                            m_delegate.onCompleted(m_fsi);
                        }
                        break;
                    case Message.PLAYER_ABORT:
                        if (m_delegate != null) {
                            m_delegate.onAbort(m_fsi);
                        }
                        break;
                    // Buffering start maps to onBuffering(true), and PLAYER_DEMUXERONEOF maps to
                    // onBuffering(false).
                    case Message.PLAYER_NEEDBUFFERING:
                        if (m_delegate != null) {
                            m_delegate.onBuffering(m_fsi, true);
                        }
                        break;
                    case Message.PLAYER_DEMUXERONEOF:
                        if (m_delegate != null) {
                            m_delegate.onBuffering(m_fsi, false);
                        }
                        break;
                    case Message.PLAYER_PAUSED:
                        if (m_delegate != null) {
                            m_delegate.onPause(m_fsi);
                        }
                        break;
                    case Message.PLAYER_RESUME:
                        if (m_delegate != null) {
                            m_delegate.onResume(m_fsi);
                        }
                        break;
                    // A restart stops, closes and reopens asynchronously; the resume position is
                    // carried across in m_startFact and applied when PLAYER_OPEN_DONE arrives with
                    // m_afterRestart set.
                    case Message.PLAYER_NEED_RESTART:
                        player.restart();
                        break;
                    // The flag is set before restart() so that the reopened item's start() sends
                    // hwDecoding false.
                    case Message.PLAYER_NEED_DISABLE_HWDECODER:
                        m_disableHWAccelOnNextOpen = true;
                        player.restart();
                        break;
                    case Message.PLAYER_DRAW_SUBTITLE:
                        if (m_delegate != null) {
                            m_delegate.onDrawSubtitle(msg.subtitle);
                        }
                        break;
                    // Clearing the flag here is what allows the next seek() call to go through.
                    case Message.PLAYER_SEEKDONE:
                        {
                            Log.d("current playing duration : %f", player.playingDuration());
                            m_isSeeking = false;
                            if (m_delegate != null) {
                                m_delegate.onSeekDone(m_fsi);
                            }
                        }
                        break;
                    // Unknown types are logged with their type and path and otherwise ignored.
                    default:
                        Log.m("not handled message : %d, %s", msg.type, msg.path);
                        break;
                }
            }
        };
        if (m_context != null) {
            m_runMessageHandler.post(r);
        }
    }

    //native methods;
    private native static long player_create(MediaPlayer player);

    /**
     * Each native call below takes the handle returned by player_create; the public wrappers guard
     * most of them against a handle of 0.
     */
    private native static void player_destroy(long handle);

    private native static boolean player_open(long handle, Dictionary args);

    private native static void player_close(long handle);

    private native static boolean player_is_open(long handle);

    private native static boolean player_start(long handle, Dictionary args);

    private native static void player_stop(long handle);

    private native static boolean player_is_playing(long handle);

    private native static void player_abort_connecting(long handle);

    private native static void player_pause(long handle, boolean is_pause);

    private native static boolean player_is_paused(long handle);

    private native static boolean player_seek(long handle, double fact);

    private native static boolean player_is_seekable(long handle);

    private native static void player_set_subtitle_fontpath(long handle, String font_path);

    private native static double player_playing_duration(long handle);

    private native static double player_duration(long handle);

    private native static double player_buffered_time(long handle);

    private native static int player_buffered_size(long handle);

    private native static boolean player_load_subtitle(long handle, String path);

    private native static boolean player_load_embeded_subtitle(long handle, int stream_index);

    private native static void player_unload_subtitle(long handle);

    private native static Dictionary player_embeded_subtitle_names(long handle);

    private native static Dictionary player_embeded_audiotrack_names(long handle);

    private native static int[] player_embeded_subtitle_indexes(long handle);

    private native static int[] player_embeded_audiotrack_indexes(long handle);

    private native static void player_set_subtitle_delay(long handle, int delay_ms);

    private native static int player_subtitle_delay(long handle);

    private native static double player_playspeed(long handle);

    private native static void player_set_playspeed(long handle, double speed);

    private native static double player_get_subtitle_scale(long handle);

    private native static void player_set_subtitle_scale(long handle, double fact);

    private native static boolean player_is_hardware_accelerate(long handle);

    private native static int player_get_video_width(long handle);

    private native static int player_get_video_height(long handle);

    private native static void player_set_video_render(long handle, long hdl);

    private native static int player_active_audiotrack(long handle);

    private native static boolean player_set_active_audiotrack(long handle, int idx);

    private native static boolean player_set_active_videorack(long handle, int idx);

    private native static int player_disable_audio(long handle);

    private native static int player_disable_video(long handle);

    private native static boolean player_has_valid_videostream(long handle);

    /**
     * Event record passed to onMessage; type holds one of the PLAYER_ constants below.
     */
    public static class Message {
        public static final int PLAYER_OPEN = 0;
        public static final int PLAYER_OPEN_DONE = 1;
        public static final int PLAYER_START = 2;
        public static final int PLAYER_COMPLETED = 3;
        public static final int PLAYER_ABORT = 4;
        public static final int PLAYER_NEEDBUFFERING = 5;
        public static final int PLAYER_DEMUXERONEOF = 6;
        public static final int PLAYER_PAUSED = 7;
        public static final int PLAYER_RESUME = 8;
        public static final int PLAYER_NEED_RESTART = 9;
        public static final int PLAYER_NEED_DISABLE_HWDECODER = 10;
        public static final int PLAYER_DRAW_SUBTITLE = 11;
        public static final int PLAYER_SEEKDONE = 12;

        /**
         * onMessage checks status only for PLAYER_OPEN_DONE and PLAYER_START.
         */
        public static final int PLAYER_STATUS_OK = 0;
        public static final int PLAYER_STATUS_ERR = -1;

        public int type;
        public int status;
        public String path;
        public String msg;
        public String subtitle;


        /**
         * status defaults to PLAYER_STATUS_OK and the strings to "", so an event that sets only
         * its type still reads as a success with empty text.
         */
        public Message(int t) {
            type = t;
            status = PLAYER_STATUS_OK;
            path = "";
            msg = "";
            subtitle = "";
        }
    }

    /**
     * Callbacks that onMessage calls on the main thread; the item argument is m_fsi as it stands
     * when the event is handled.
     */
    public interface Delegate {
        void onOpen(FSInterface.FSIDirectoryItem fsi);
        void onOpenDone(FSInterface.FSIDirectoryItem fsi, boolean success);
        void onStart(FSInterface.FSIDirectoryItem fsi, boolean success);
        void onCompleted(FSInterface.FSIDirectoryItem fsi);
        void onAbort(FSInterface.FSIDirectoryItem fsi);
        void onBuffering(FSInterface.FSIDirectoryItem fsi, boolean start);
        void onPause(FSInterface.FSIDirectoryItem fsi);
        void onResume(FSInterface.FSIDirectoryItem fsi);
        void onSeekDone(FSInterface.FSIDirectoryItem fsi);

        void onDrawSubtitle(String subtitle);
        void onDrawOSDText(String osd);
    }
}
