/*
 * Wraps the shared MediaPlayerService as a single instance that plays entries from a playlist of
 * maps. Each entry is turned into a local path or streaming URL through ContentManager and opened
 * asynchronously. A delegate installed by the constructor receives the service's callbacks,
 * updates the buffering flag and pending clock, and announces events as local broadcasts. After a
 * successful start, a 500 ms timer hands onTickCount to the main looper; it times out stalls,
 * resumes after buffering, and saves the album position that play later reads back to resume.
 * Phone-call and headset receivers registered on the service pause playback, and the call receiver
 * resumes it afterwards.
 */
package com.mivania.mediaclassicbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.MediaPlayer;
import com.mivania.smedia.MediaPlayerService;
import com.mivania.smedia.PhonecallReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 *  This class is used to Play audio file
 * Discussion:
 *  Some track operation will proxy to player service.
 */
public class AudioPlayer {
    /**
     * Values put in the "name" extra by postBroadcast, so listeners on the shared notify action
     * can tell the events apart.
     */
    public static final String NOTI_PLAYER_OPEN_START           = "NOTI_PLAYER_OPEN_START";
    public static final String NOTI_PLAYER_OPEN_DONE            = "NOTI_PLAYER_OPEN_DONE";
    public static final String NOTI_PLAYER_PLAYING_ABORT        = "NOTI_PLAYER_PLAYING_ABORT";
    public static final String NOTI_PLAYER_STATE_CHANGED        = "NOTI_PLAYER_STATE_CHANGED";
    public static final String NOTI_PLAYER_PLAYING_COMPLETED    = "NOTI_PLAYER_PLAYING_COMPLETED";
    /**
     * Posted by onTickCount with status false when connecting or buffering has been pending for
     * more than 5000 ms.
     */
    public static final String NOTI_PLAYER_PLAYING_PENDING_TIMEOUT = "NOTI_PLAYER_PLAYING_PENDING_TIMEOUT";

    /**
     * Created on first use by getInstance, without locking.
     */
    private static AudioPlayer  m_instance      = null;

    /**
     * Service that does the actual playback; it is also the Context used for local broadcasts and
     * for registering the receivers.
     */
    private MediaPlayerService m_playerService = null;
    /**
     * Set when the delegate reports buffering start. Cleared at buffering end, on seek done, by
     * stop, or by onTickCount once enough data is buffered.
     */
    private boolean             m_isBuffering  = false;
    /**
     * Created on each successful onStart and cancelled and nulled by stop.
     */
    private Timer               m_tickCountTimer = null;
    /**
     * Start fraction in [0, 0.98] to seek to once opening succeeds. onStart applies it only on a
     * seekable stream and then resets it to 0.
     */
    private double              m_startPercentage = 0.0;
    /**
     * Wall-clock millis when waiting began, set by start and by buffering start. It is -1 when
     * nothing is pending. onTickCount only checks it when it is positive, so the initial 0 also
     * disables the timeout.
     */
    private long                m_pendingTime = 0;

    /**
     * Current playlist; each entry is a map read for "relativePath" and handed to ContentManager.
     * Null until setPlaylist installs one.
     */
    private Map[] m_items               = null;
    /**
     * Index of the current entry, -1 before any play. playNext and playPrev may move it out of
     * bounds, and then getPlayingItem returns null.
     */
    private int                 m_playing_index = -1;
    /**
     * Set when setPlaylist installs a different array, so the next play call reopens even if the
     * same path is already playing.
     */
    private boolean             m_must_replay_when_next = false;

    // Current Playing Album
    private Map                 m_current_album = null;

    /**
     * Private; only getInstance calls it. The result of MediaPlayerService.getService() is used
     * straight away to install the delegate and register receivers, so the service must already
     * exist.
     */
    private AudioPlayer() {

        m_playerService = MediaPlayerService.getService();
        m_playerService.setDelegate(new MediaPlayer.Delegate() {

            @Override
            public void     onOpen(FSInterface.FSIDirectoryItem item) {
                // The service has begun opening, so the pending clock that start set is cleared
                // and onTickCount will not time out during the open.
                m_pendingTime = -1;

                Map playingItem = getPlayingItem();
                if (playingItem != null) {
                    String rpath = (String)playingItem.get("relativePath");

                    postBroadcast(NOTI_PLAYER_OPEN_START, rpath, true);
                    postBroadcast(NOTI_PLAYER_STATE_CHANGED, rpath, true);
                }
            }

            @Override
            public void     onOpenDone(FSInterface.FSIDirectoryItem item, boolean isOK) {
                m_pendingTime = -1;

                Map playingItem = getPlayingItem();
                if (playingItem != null) {
                    String rpath = (String)playingItem.get("relativePath");

                    // isOK is passed through as the "status" extra, so listeners learn whether
                    // opening succeeded.
                    postBroadcast(NOTI_PLAYER_OPEN_DONE, rpath, isOK);
                    postBroadcast(NOTI_PLAYER_STATE_CHANGED, rpath, true);

                    if (!isOK) {
                        Map<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("path", rpath);

                        // On failure, the path is logged as a play-failed event and playback is
                        // torn down, which also stops any timer.
                        Common.logEvent(Common.UMENGEvent.PLAY_FAILED, dictionary);

                        m_isBuffering = false;
                        stop();
                    }
                }
            }

            @Override
            public void     onStart(FSInterface.FSIDirectoryItem item, boolean isOK) {
                m_pendingTime = -1;

                if (isOK) {
                    // Opening is done, so the deferred resume position can be applied now. For
                    // example, 0.5 on a seekable stream seeks halfway, and the value is then
                    // cleared so later starts don't reuse it.
                    if (m_playerService.isSeekable() && m_startPercentage != 0) {
                        m_playerService.seek(m_startPercentage);
                        m_startPercentage = 0;
                    }

                    // Fires at once and then every 500 ms. TimerTask runs on the Timer's own
                    // thread, so each tick is posted to the main looper before onTickCount runs.
                    m_tickCountTimer = new Timer();
                    m_tickCountTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onTickCount();
                                }
                            });
                        }
                    }, 0, 500);
                }
                else {
                    m_isBuffering = false;
                    stop();
                }
            }

            @Override
            public void     onAbort(FSInterface.FSIDirectoryItem item) {
                m_pendingTime = -1;

                Map playingItem = getPlayingItem();
                if (playingItem != null) {
                    String rpath = (String)playingItem.get("relativePath");

                    // Abort is announced first; then stop tears down the service, and
                    // Settings.autoPlayNext decides whether to advance.
                    postBroadcast(NOTI_PLAYER_PLAYING_ABORT, rpath, true);
                    postBroadcast(NOTI_PLAYER_STATE_CHANGED, rpath, true);
                }

                m_isBuffering = false;
                stop();

                // playNext calls stop again and moves the index forward; past the last entry it
                // plays nothing.
                if (Settings.getInstance().autoPlayNext)
                    playNext();
            }

            /**
             * Called when player is Paused
             */
            @Override
            public void     onPause(FSInterface.FSIDirectoryItem item) {
                Map curr_item = getPlayingItem();
                String curr_item_relative_path = curr_item == null ? null : (String)curr_item.get("relativePath");

                postBroadcast(NOTI_PLAYER_STATE_CHANGED, curr_item_relative_path, true);
            }
            /**
             * Call when player is Resume from Paused
             */
            @Override
            public void     onResume(FSInterface.FSIDirectoryItem item) {
                Map curr_item = getPlayingItem();
                String curr_item_relative_path = curr_item == null ? null : (String)curr_item.get("relativePath");

                postBroadcast(NOTI_PLAYER_STATE_CHANGED, curr_item_relative_path, true);
            }

            @Override
            public void     onCompleted(FSInterface.FSIDirectoryItem item) {
                m_pendingTime = -1;

                Map playingItem = getPlayingItem();
                if (playingItem != null) {
                    String rpath = (String)playingItem.get("relativePath");

                    // Handled the same way as onAbort: the same two broadcast names, then stop,
                    // then optional auto-advance.
                    postBroadcast(NOTI_PLAYER_PLAYING_ABORT, rpath, true);
                    postBroadcast(NOTI_PLAYER_STATE_CHANGED, rpath, true);
                }

                m_isBuffering = false;
                stop();
                if (Settings.getInstance().autoPlayNext)
                    playNext();
            }

            @Override
            public void     onBuffering(FSInterface.FSIDirectoryItem item, boolean isStart) {
                Map curr_item = getPlayingItem();
                String curr_item_relative_path = curr_item == null ? null : (String)curr_item.get("relativePath");

                postBroadcast(NOTI_PLAYER_STATE_CHANGED, curr_item_relative_path, true);

                // Buffering start pauses the service and starts the pending clock, so onTickCount
                // can time out after 5 s. The m_isBuffering guard keeps repeated start callbacks
                // from resetting the clock. Buffering end undoes this only when the flag was set.
                if (isStart) {
                    if (!m_isBuffering) {
                        m_isBuffering = true;
                        m_pendingTime = System.currentTimeMillis();

                        if (!m_playerService.isPaused())
                            m_playerService.pause(true);
                    }
                }
                else {
                    if (m_isBuffering) {
                        m_isBuffering = false;
                        m_pendingTime = -1;

                        if (m_playerService.isPaused())
                            m_playerService.pause(false);
                    }
                }
            }

            @Override
            public void     onSeekDone(FSInterface.FSIDirectoryItem item) {
                // A finished seek clears buffering and the pending clock, even if buffering began
                // before the seek.
                m_isBuffering = false;
                m_pendingTime = -1;
            }

            /**
             * Draw subtitle
             */
            @Override
            public void onDrawSubtitle(String strSubtitle) {

            }

            /**
             * Called when DRAW OSD...
             */
            @Override
            public void onDrawOSDText(String strOSDText) {

            }
        });

        registerBroadcast();
    }

    /**
     * Sends through a LocalBroadcastManager bound to the service, so only receivers in this
     * process get it. The action is Common's notify tag, and "relativePath" is left out entirely
     * when it is null.
     */
    public void postBroadcast(String func_name, String relativePath, boolean status) {
        Intent intent = new Intent();
        intent.setAction(Common.getInstance().getNotifyTag());
        intent.putExtra("name", func_name);
        if (relativePath != null)
            intent.putExtra("relativePath", relativePath);
        intent.putExtra("status", status);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(m_playerService);
        lbm.sendBroadcast(intent);
    }

    /**
     * Called once from the constructor; both receivers are registered on the service context.
     */
    private void registerBroadcast() {
        CallReceiver callReceiver = new CallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        m_playerService.registerReceiver(callReceiver, intentFilter);

        HeadSetStateReceiver headSetStateReceiver = new HeadSetStateReceiver();
        IntentFilter headSetFilter = new IntentFilter();
        headSetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        m_playerService.registerReceiver(headSetStateReceiver, headSetFilter);
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards.
     */
    public static AudioPlayer getInstance() {
        if (m_instance == null) {
            m_instance = new AudioPlayer();
        }

        return m_instance;
    }

    /**
     * Runs on the main thread every 500 ms after a successful start, doing timeout, buffering
     * resume and history saving in that order. Example: pending since t=1000 and still buffering
     * at t=6600 gives 5600 > 5000, so the timeout is posted and stop cancels this timer.
     */
    public void onTickCount() {
        long curr_time = System.currentTimeMillis();
        
        // The > 0 test skips both -1 (nothing pending) and the initial 0.
        if ((isBuffering() || isConnecting()) && m_pendingTime > 0) {
            if ((curr_time - m_pendingTime) > 5000) {
                Map curr_item = getPlayingItem();
                if (curr_item != null) {
                    String relativePath = (String) curr_item.get("relativePath");
                    postBroadcast(NOTI_PLAYER_PLAYING_PENDING_TIMEOUT, relativePath, false);

                    stop();
                    // Returns only when there is a playing item; without one, the timeout is not
                    // acted on and the tick goes on.
                    return;
                }
            }
        }

        if (!isConnecting() && isPlaying()) {
            double current_playtime = m_playerService.playingDuration();
            double duration = m_playerService.duration();

            if (isBuffering() == true) {
                double      buffered_elapsed = m_playerService.bufferedTime() - current_playtime;
                int         buffered_size = m_playerService.bufferedSize();
                double      buffered_time = m_playerService.bufferedTime();
                boolean     is_need_resume = false;

                Common.Debug.d(String.format("Buffered Time : %.2f sec", buffered_time));
                Common.Debug.d(String.format("Buffered size : %d bytes", buffered_size));
                
                // 256*1024*0.8 = 209715.2, so 209716 buffered bytes or more is enough to resume.
                if (buffered_size >= (256 * 1024 * 0.8)) {
                    is_need_resume = true;
                }
                // The other way to resume is buffering more than 10 s ahead of the play position;
                // position 30 and buffered 41 gives 11 > 10. This is skipped while the position is
                // exactly 0.
                if (current_playtime != 0 && (buffered_time - current_playtime) > 10) {
                    is_need_resume = true;
                }

                if (is_need_resume) {
                    // Clears the flag and unpauses directly, without going through the delegate's
                    // buffering-end path.
                    m_isBuffering = false;
                    m_playerService.pause(false);
                }
            }
            else {
                // During normal playback, every tick overwrites the album's record with the
                // current index, position and duration; play reads it back to resume.
                if (m_current_album != null) {
                    PlayHistoryManager phm = PlayHistoryManager.getInstance();
                    PlayHistoryManager.AlbumHistoryRecord ahr = phm.queryAlbumHistoryRecord(m_current_album);
                    if (ahr == null)
                        ahr = new PlayHistoryManager.AlbumHistoryRecord();
                    ahr.index = m_playing_index;
                    ahr.position = current_playtime;
                    ahr.duration = duration;

                    phm.setAlbumHistoryRecord(m_current_album, ahr);
                }
            }
        }
    }

    public double         playingDuration() {
        return m_playerService.playingDuration();
    }

    public double duration() {
        return m_playerService.duration();
    }

    public boolean        isConnecting() {
        return m_playerService.isConnecting();
    }

    public boolean        isPlaying() {
        return m_playerService.isPlaying();
    }

    public boolean        isBuffering() {
        return m_isBuffering;
    }

    /**
     * Reports paused when nothing is playing, so a stopped player counts as paused.
     */
    public boolean        isPaused() {
        return isPlaying() ? m_playerService.isPaused() : true;
    }

    public void            pause(boolean pause) {
        m_playerService.pause(pause);
    }

    /**
     * Play file
     * @param item      FSDirectoryItem class instance
     * @param fact      Play start position
     */
    public void            start(FSInterface.FSIDirectoryItem item, double fact) {
        // Clamp the start fraction to [0, 0.98] so a resumed track never opens right at its end;
        // NaN counts as 0.
        if (!(fact > 0)) {
            fact = 0;
        }
        else if (fact >= 0.98) {
            fact = 0.98;
        }

        m_startPercentage = fact;

        // Checked only when Java assertions are enabled.
        assert item != null;

        if (isPlaying())
            stop();

        m_isBuffering = false;
        // stop above resets m_startPercentage to 0, so it is set again; this later value is the
        // one onStart seeks to.
        m_startPercentage = fact;
        // Starts the pending clock at open time; the delegate's onOpen clears it once the service
        // reports opening.
        m_pendingTime = System.currentTimeMillis();

        // Every open uses the non-OpenSL ES audio path.
        m_playerService.setPlayAudioUseOpenSLES(false);

        m_playerService.openAsync(item);
    }

    /**
     * Stops and closes the service, resets start fraction, buffering and pending clock, and
     * cancels the tick timer, so no ticks run until the next successful onStart.
     */
    public void            stop() {
        m_playerService.stop();
        m_playerService.close();

        m_startPercentage = 0;

        m_isBuffering = false;
        m_pendingTime = -1;

        if (m_tickCountTimer != null) {
            m_tickCountTimer.cancel();
            m_tickCountTimer = null;
        }
    }

    /**
     * Does nothing when not playing; the fraction is clamped to [0, 0.99], so 1.2 seeks to 0.99
     * and -0.1 to 0.
     */
    public void            seek(double fact) {
        if (isPlaying()) {
            if (fact < 0)
                fact = 0;
            else if (fact > 0.99)
                fact = 0.99;

            m_playerService.seek(fact);
        }
    }

    public boolean         isSeeking() {
        return !isPlaying() ? false : m_playerService.isSeeking();
    }

    public boolean         isLocalFile() {
        return m_playerService.isLocalFile();
    }

    /**
     * Two playlists count as the same when their first entries share a relativePath; the old array
     * and index are then kept. new_rpath must be non-null for that comparison. Otherwise, a
     * different array is installed, a replay is forced, and the album is looked up from the first
     * entry. Null or empty clears the album. m_playing_index is left as it was.
     */
    public void             setPlaylist(Map[] items) {
        if (items != null && items.length > 0 && m_items != null && m_items.length > 0) {
            Map new_item = items[0];
            Map old_item = m_items[0];

            String new_rpath = (String)new_item.get("relativePath");
            String old_rpath = (String)old_item.get("relativePath");

            if (new_rpath.equals(old_rpath))
                return;
        }

        if (m_items != items) {
            m_items = items;
            m_must_replay_when_next = true;

            if (m_items != null && m_items.length > 0) {
                m_current_album = ContentManager.getInstance().getItemParentAlbum(m_items[0]);
            }
            else {
                m_current_album = null;
            }
        }
    }

    public Map[] playlist() {
        return m_items;
    }

    /**
     * m_items must be non-null, since its length is read before any check, and out-of-range
     * indices are ignored. Reopening is skipped when the same path is already playing, unless
     * setPlaylist forced a replay.
     */
    public void             play(int play_index) {
        if (play_index < 0 || play_index >= m_items.length)
            return;

        if (!m_must_replay_when_next && isPlaying()) {
            Map curr_item = getPlayingItem();

            if (curr_item != null && m_items != null) {
                String curr_item_relative_path = (String)curr_item.get("relativePath");
                String  item_relative_path = (String) (m_items[play_index].get("relativePath"));

                if (curr_item_relative_path != null && item_relative_path != null && curr_item_relative_path.equals(item_relative_path))
                    return;
            }
        }

        m_must_replay_when_next = false;
        m_playing_index = play_index;

        Map play_item = m_items[m_playing_index];

        String  url;

        ContentManager cm = ContentManager.getInstance();
        // A downloaded entry plays from its local path; otherwise the RTMP URL from ContentManager
        // is used.
        if (cm.itemIsDownloaded(play_item)) {
            url = cm.itemLocalPath(play_item);
        }
        else {
            url = cm.itemRtmpURL(play_item);
        }

        FSInterface.FSIDirectoryItem item = new FSInterface.FSIDirectoryItem(url);

        double      fact = 0;

        if (m_current_album != null) {
            PlayHistoryManager phm = PlayHistoryManager.getInstance();
            PlayHistoryManager.AlbumHistoryRecord ahr = phm.queryAlbumHistoryRecord(m_current_album);

            if (ahr != null && ahr.index == play_index) {
                // Resume fraction from history: 120 s of 600 s gives 0.2. A zero duration gives
                // 120/0 = Infinity, which start clamps to 0.98, or 0/0 = NaN, which start turns
                // into 0.
                fact = ahr.position / ahr.duration;
            }
        }

        start(item, fact);

        Map<String, String> dictionary = new HashMap<String, String>();
        dictionary.put("path", (String)play_item.get("relativePath"));

        // Logs a play event carrying the entry's path after the async open has been requested.
        Common.logEvent(Common.UMENGEvent.PLAY, dictionary);
    }

    /**
     * Stops first, then advances the index even past the end. At m_items.length nothing plays and
     * the index stays out of range.
     */
    public void             playNext() {
        stop();

        if (m_items != null) {
            ++m_playing_index;

            if (m_playing_index < m_items.length)
                play(m_playing_index);
        }
    }

    /**
     * Mirror of playNext: at index 0 it moves to -1 and plays nothing.
     */
    public void             playPrev() {
        stop();

        if (m_items != null) {
            --m_playing_index;

            if (m_playing_index >= 0)
                play(m_playing_index);
        }
    }

    /**
     * Returns the entry at m_playing_index when it is in range, otherwise null. The index stays
     * set after stop, so the last entry is still reported.
     */
    public Map              getPlayingItem() {
        if (m_items != null) {
            // Both branches return the same entry.
            if (isConnecting() && m_playing_index >= 0 && m_playing_index < m_items.length) {
                return m_items[m_playing_index];
            }
            else if (m_playing_index >= 0 && m_playing_index < m_items.length) {
                return m_items[m_playing_index];
            }
        }

        return null;
    }

    /**
     * Records whether playback was running unpaused when a call starts, then pauses. It resumes on
     * call end or a missed call only if that record is true.
     */
    public class CallReceiver extends PhonecallReceiver {
        private boolean     m_is_need_resume = false;

        private boolean playerNeedResume() {
            return isPlaying() && !isPaused();
        }

        private void pausePlayer() {
            if (isPlaying())
                AudioPlayer.this.pause(true);
        }

        private void resumePlayer() {
            if (isPlaying() && isPaused())
                AudioPlayer.this.pause(false);
        }

        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start)
        {
            Common.Debug.d("onIncomingCallReceived");

            // Captured before pausing, because pausing would make playerNeedResume return false.
            m_is_need_resume = playerNeedResume();
            pausePlayer();
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start)
        {
            Common.Debug.d("onIncomingCallAnswered");
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
        {
            Common.Debug.d("onIncomingCallEnded");

            if (m_is_need_resume)
                resumePlayer();
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start)
        {
            Common.Debug.d("onOutgoingCallStarted");

            m_is_need_resume = playerNeedResume();
            pausePlayer();
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
        {
            Common.Debug.d("onOutgoingCallEnded");

            if (m_is_need_resume)
                resumePlayer();

        }
        @Override
        protected void onMissedCall(Context ctx, String number, Date start)
        {
            Common.Debug.d("onMissedCall");

            // A missed call also resumes, because onIncomingCallReceived already paused playback
            // for it.
            if (m_is_need_resume)
                resumePlayer();
        }
    }

    /**
     * Unplugging (state 0) pauses playback; plugging in (state 1) does not resume.
     */
    private class HeadSetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing "state" extra gives -1, which falls into the default branch and only
                // logs.
                int         state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:
                        Common.Debug.d("Headset is unplugged");
                        pause(true);
                        break;
                    case 1:
                        Common.Debug.d("Headset is plugged");
                        break;
                    default:
                        Common.Debug.d("I have no idea what the headset state is");
                }
            }
        }
    }
}
