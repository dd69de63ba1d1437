package com.mivania.mediaclassicbase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a person drives it: 播放 or a playlist row → AudioPlayer → MediaPlayerService →
 * smedia.MediaPlayer → the engine stand-in, and the player dialog (西游记: 第一回 3 s, 第二回 4 s).
 * Frames are paused, 1 ms apart, so a spinner does not run the clock on: it moves where a test
 * idles, and 1 ms a step in settle().
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Tests that replace or break this file add a context for it, and endProcess() removes it.
     */
    private static final String FIRST = "/media/西游记/第一回.mp3";
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // One server serves the whole class. Per-test changes go in contexts that are removed
        // after each test.
        server = AppHarness.serve();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pauseFrames() {
        // With frames paused, animations advance only when the looper is idled, 1 ms a frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
    }

    /** Ends the process: playback stops with it, so its timer records into no later test. */
    @After
    public void endProcess() throws Exception {
        try {
            // HttpServer throws IllegalArgumentException when no context exists for the path,
            // which is the case for tests that left FIRST alone.
            server.removeContext(FIRST);
        } catch (IllegalArgumentException e) {
            // served as it is
        }
        AppHarness.endProcess();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void settle(BooleanSupplier cond) {
        // The deadline is 8 s of wall-clock time, not looper time. Each round moves the main
        // looper 1 ms, then sleeps 5 ms so the player and network threads can run. A timeout fails
        // on the final assertion.
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(cond.getAsBoolean());
    }

    /** 600 ms of real time: the app's 500 ms timers tick. */
    private static void tick() {
        // The condition reads only the clock, so settle() keeps idling the looper 1 ms each round
        // for the whole 600 ms.
        long end = System.currentTimeMillis() + 600;
        settle(() -> System.currentTimeMillis() > end);
    }

    /** Taps the text once laid out (a new screen lays out in the next frame). */
    private static void tapIn(Supplier<View> root, String text) {
        // The root is fetched again on every check, because the screen or dialog behind it can be
        // replaced while waiting.
        settle(() -> AppHarness.viewWithText(root.get(), text) != null && AppHarness.viewWithText(root.get(), text).isLaidOut());
        AppHarness.tap(AppHarness.viewWithText(root.get(), text));
    }

    private static void tapText(MediaClassicActivity activity, String text) {
        tapIn(() -> AppHarness.screen(activity), text);
    }

    /**
     * Launch (the served catalogue, with 红楼梦, replaces the bundled one first) → album → 播放:
     * the playlist opens and plays the album's current track (when one is named).
     */
    private static MediaClassicActivity openAlbum(String album, String track) {
        MediaClassicActivity activity = AppHarness.launch();
        // Waiting for 红楼梦 makes sure the served catalogue has replaced the bundled one before any
        // entry is tapped.
        settle(() -> AppHarness.texts(activity).contains("红楼梦"));
        tapText(activity, album);
        tapPlay(activity);
        if (track != null)
            settle(() -> playing(track));
        return activity;
    }

    /** 播放; a rewarded video that is ready by then shows first and is watched to the end (看完). */
    private static void tapPlay(MediaClassicActivity activity) {
        tapText(activity, "播放");
        BooleanSupplier list = () -> AppHarness.screen(activity).findViewById(R.id.PlaylistView) != null;
        // && binds tighter than ||: either the playlist is on screen, or an AlertDialog is
        // showing.
        settle(() -> list.getAsBoolean() || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        if (!list.getAsBoolean())
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean playing(String name) {
        AudioPlayer ap = AudioPlayer.getInstance();
        // The playing item can be null between tracks, so it is checked before its name is read.
        return ap.isPlaying() && ap.getPlayingItem() != null && name.equals(ap.getPlayingItem().get("name"));
    }

    /** Taps a playlist row, which opens the player dialog. */
    private static View tapRow(MediaClassicActivity activity, int row) {
        ListView list = AppHarness.screen(activity).findViewById(R.id.PlaylistView);
        settle(() -> list.getChildCount() > row);
        AppHarness.tap(list.getChildAt(row));
        // The player dialog is the fragment tagged "pf". It is null until the row tap adds it.
        Supplier<View> player = () -> activity.getFragmentManager().findFragmentByTag("pf") == null ? null
                : activity.getFragmentManager().findFragmentByTag("pf").getView();
        settle(() -> player.get() != null && player.get().isLaidOut());
        return player.get();
    }

    private static String text(View player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** A finger's tap at a fraction of the view's width. */
    private static void touch(View v, float fx) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() * fx, y = loc[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void dialogFollowsPlaybackThroughPauseSeekNextAndPrevious() {
        MediaClassicActivity activity = openAlbum("西游记", "第一回");
        AudioPlayer ap = AudioPlayer.getInstance();
        View player = tapRow(activity, 0);
        assertEquals("第一回 00:00:00 00:00:02", text(player, R.id.titleLabel) + " "
                + text(player, R.id.elapsedTimeLabel) + " " + text(player, R.id.remainTimeLabel));

        // Moves the looper clock one second into the 3 s track.
        idle(1000);
        settle(() -> text(player, R.id.elapsedTimeLabel).equals("00:00:01"));

        AppHarness.tap(player.findViewById(R.id.playButtonImageView));
        assertTrue(ap.isPaused());
        // While paused, advancing the looper clock must not move the position.
        double at = ap.playingDuration();
        idle(1000);
        assertEquals(at, ap.playingDuration(), 0.001);
        AppHarness.tap(player.findViewById(R.id.playButtonImageView));
        assertFalse(ap.isPaused());

        // the seek bar counts whole seconds (max 2 here): near its right end is second 2
        touch(player.findViewById(R.id.playerSeekBar), 0.9f);
        assertEquals(2.0, ap.playingDuration(), 0.001);
        settle(() -> text(player, R.id.elapsedTimeLabel).equals("00:00:02"));

        // at the end the next track follows
        idle(1100);
        settle(() -> playing("第二回") && text(player, R.id.titleLabel).equals("第二回"));

        AppHarness.tap(player.findViewById(R.id.playPrevButtonImageView));
        settle(() -> playing("第一回"));
        // 上一集 on the first track plays nothing, and the dialog goes on working
        AppHarness.tap(player.findViewById(R.id.playPrevButtonImageView));
        assertFalse(ap.isPlaying());
        // Lets the 500 ms timers fire at least once, so the dialog has updated after the empty 上一集
        // before 下一集 is tapped.
        tick();
        AppHarness.tap(player.findViewById(R.id.playNextButtonImageView));
        settle(() -> playing("第一回"));
    }

    @Test
    public void withAutoPlayNextOffAFinishedTrackIsNotFollowed() {
        openAlbum("西游记", "第一回");
        // This is set after playback starts and takes effect when the track finishes.
        Settings.getInstance().autoPlayNext = false;

        // 3.1 s is past the end of the 3 s 第一回.
        idle(3100);
        settle(() -> !AudioPlayer.getInstance().isPlaying());
        tick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void trackThatCannotOpenOffersDownloadAndRetry() {
        // A 404 with no body (-1) makes the first track fail to open.
        server.createContext(FIRST, exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MediaClassicActivity activity = openAlbum("西游记", null);
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(AppHarness.viewWithText(failed.getWindow().getDecorView(), "网络不给力,您可以下载收听或重试?"));
        assertFalse(AudioPlayer.getInstance().isPlaying());

        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is 下载. It queues a download task for the playlist's first item.
        settle(() -> DownloadManager.getInstance().hasItemTask(AudioPlayer.getInstance().playlist()[0]));

        // once more from its row; then the file is back and 重试 plays it
        tapRow(activity, 0);
        settle(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Removing the context restores the served file, so the negative button, 重试, can play it.
        server.removeContext(FIRST);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(() -> playing("第一回"));

        // a failure for a track its album does not list: 下载 finds no item to download
        String path = (String) AudioPlayer.getInstance().playlist()[0].get("relativePath");
        // This posts a failed open for a path in the same folder that the playlist does not
        // contain.
        AudioPlayer.getInstance().postBroadcast(AudioPlayer.NOTI_PLAYER_OPEN_DONE, path.substring(0, path.lastIndexOf('/')) + "/第九回.mp3", false);
        settle(() -> ShadowDialog.getLatestDialog() != retry && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button's click posted to the looper.
        idle(1);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void albumWithoutEpisodesOpensAnEmptyPlaylist() {
        MediaClassicActivity activity = AppHarness.launch();
        AlbumFragment album = new AlbumFragment();
        // The album has only a name and lists no episodes.
        album.m_album = new HashMap<>(Collections.singletonMap("name", "空专辑"));
        activity.addFragment(album);
        settle(() -> AppHarness.texts(activity).contains("集数: 0"));

        tapPlay(activity);
        assertEquals(0, ((ListView) AppHarness.screen(activity).findViewById(R.id.PlaylistView)).getAdapter().getCount());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        // a stream of unknown length, which plays on and on
        server.createContext(FIRST, exchange -> {
            // A length of 0 sends a chunked response. Closing it at once gives a stream with no
            // known end.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        MediaClassicActivity activity = openAlbum("西游记", "第一回");

        setTimer(activity, "15分钟");
        // 关闭 cancels the 15-minute timer, so playback outlives those 16 minutes.
        setTimer(activity, "关闭");
        idle(16 * 60_000);
        tick();
        assertTrue(playing("第一回"));

        setTimer(activity, "15分钟");
        // At 2 s short of 15 minutes it still plays. The next 2.5 s pass the limit.
        idle(15 * 60_000 - 2000);
        tick();
        assertTrue(playing("第一回"));
        idle(2500);
        settle(() -> !AudioPlayer.getInstance().isPlaying());
    }

    /** The player's timer button, then an entry of its list. */
    private static void setTimer(MediaClassicActivity activity, String entry) {
        // tapRow() reopens the player dialog each time, since the earlier one was replaced by the
        // timer list.
        AppHarness.tap(tapRow(activity, 0).findViewById(R.id.autoStopButtonImageView));
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        tapIn(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
        // Waits for the list to close, so the next getLatestDialog() finds a new dialog.
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void albumResumesWhereItsHistoryLeftIt() {
        MediaClassicActivity activity = openAlbum("西游记", "第一回");
        View player = tapRow(activity, 1);
        settle(() -> playing("第二回"));
        idle(2000);
        AppHarness.tap(player.findViewById(R.id.playButtonImageView));
        double at = AudioPlayer.getInstance().playingDuration();
        // The history is written when playback pauses. The position is compared exactly to the one
        // read above.
        settle(() -> PlayHistoryManager.getInstance().allRecords().get("西游记").position == at);
        ShadowDialog.getLatestDialog().dismiss();

        // another album plays, then 西游记 again
        activity.onBackPressed();
        // Two backs pop the playlist and the album, back to the root grid.
        activity.onBackPressed();
        tapText(activity, "评书");
        tapText(activity, "三国演义");
        tapPlay(activity);
        // 三国演义 has three episodes, so a playlist of 3 shows the new album is the one playing.
        settle(() -> playing("第一回") && AudioPlayer.getInstance().playlist().length == 3);
        for (int i = 0; i < 3; i++)
            activity.onBackPressed();
        tapText(activity, "西游记");
        tapPlay(activity);
        settle(() -> playing("第二回"));
        // Resuming may land within 0.05 s of the saved position.
        assertEquals(at, AudioPlayer.getInstance().playingDuration(), 0.05);
    }

    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void callPausesAndItsEndResumesUnpluggingPauses() {
        openAlbum("西游记", "第一回");
        AudioPlayer ap = AudioPlayer.getInstance();

        // Ringing pauses playback. Off-hook keeps it paused, and idle resumes it.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        settle(ap::isPaused);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        settle(() -> !ap.isPaused());

        // A headset-plug broadcast with state 0 means unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle(ap::isPaused);
        // a call that finds playback paused leaves it paused
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        tick();
        // The track is still open (playing) but paused.
        assertTrue(ap.isPlaying() && ap.isPaused());
    }
}
