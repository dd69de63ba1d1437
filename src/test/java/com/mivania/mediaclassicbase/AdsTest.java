package com.mivania.mediaclassicbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.adlayer.ADLInstlManager;
import com.mivania.adlayer.ADLayer;
import com.mivania.adlayer.ADTransparentBackground;
import com.mivania.adlayer.SplashActivity;
import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.AdCreative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads (splash, banner, interstitial, rewarded video, reload) and their analytics events, with the policy letting ads show. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static HttpServer server;
    private ActivityController<MediaClassicActivity> controller;

    @BeforeClass
    public static void serve() throws Exception {
        // One server per class, since serve() binds a fixed port. It is stopped in @AfterClass.
        server = AppHarness.serve();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @After
    public void endProcess() throws Exception {
        // the activity ends with the process, so its receiver and its screens' timers don't reach the next test
        if (controller != null)
            controller.pause().stop().destroy();
        AppHarness.endProcess();
    }

    /** Launches with ads allowed; AdsManager.load runs 1 s later (starting the splash) and asks ADINFOURL for the config. */
    private MediaClassicActivity launch() {
        // Set before setup, so the settings read during launch allow ads.
        Settings.getInstance().runCount = 3;
        Settings.getInstance().enabledAD = true;
        controller = Robolectric.buildActivity(MediaClassicActivity.class).setup();
        AppHarness.startServices();
        // The splash is the next started activity. It appears once AdsManager.load has run, about
        // 1 s after launch.
        AppHarness.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 5000);
        // the config's arrival resets the adapters: let the background tasks queued so far land
        CountDownLatch queued = new CountDownLatch(1);
        // The serial executor runs tasks in order. When this marker runs, every task queued before
        // it has finished, and idling then delivers their results to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        AppHarness.waitFor(() -> queued.getCount() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static boolean logged(String event) {
        // Each log line starts with the event name and a space. The space keeps one event name
        // from matching another that begins with it.
        return ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.startsWith(event + " "));
    }

    private static boolean showsAd(View v) {
        // Ad views are recognised by this text prefix.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("广告 "))
            return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (showsAd(((ViewGroup) v).getChildAt(i)))
                return true;
        return false;
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void splashShowsAtLaunchAndGoesAfterItsTime() {
        MediaClassicActivity activity = launch();

        // The splash is built from the intent the main activity started.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(AppHarness.waitFor(() -> showsAd(splash.getWindow().getDecorView()), 2000));
        assertTrue(logged("ShowSplashAD"));
        // Checked 200 ms before and 100 ms after SPLASH_MILLIS, so the splash must end within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdCreative.SPLASH_MILLIS - 200));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bannerShowsUnderNestedGridAndItsTapIsLogged() {
        MediaClassicActivity activity = launch();

        AppHarness.tapText(activity, "评书");
        // Tapping the category pushes a second screen onto the fragment stack.
        AppHarness.waitFor(() -> activity.fragmentStackCount() == 2, 2000);
        ViewGroup banner = AppHarness.screen(activity).findViewById(R.id.bannerView);
        assertTrue(AppHarness.waitFor(() -> showsAd(banner), 2000));

        AppHarness.tap(banner.getChildAt(0));
        assertTrue(logged("ClickBannerAD"));
    }

    @Test
    public void interstitialShowsOnResumeSwallowsBackUntilClosedAndAsksForAReload() {
        MediaClassicActivity activity = launch();
        AppHarness.tapText(activity, "评书");

        List<String> notices = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent.getStringExtra("name"));
            }
        }, new IntentFilter(Common.getInstance().getNotifyTag()));

        // The first resume only loads an interstitial; the second shows it.
        controller.pause().resume(); // loads one
        AppHarness.waitFor(() -> false, 100);
        assertNull(shownDialog());
        controller.pause().resume(); // shows it
        AlertDialog dialog = shownDialog();
        assertTrue(showsAd(dialog.getWindow().getDecorView()));
        assertTrue(logged("ShowInstAD"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the interstitial shows, back is consumed and the fragment stack stays at 2.
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, activity.fragmentStackCount());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> false, 100);
        assertFalse(dialog.isShowing());
        // showing it asked for a reload, though a load came first
        assertTrue(AppHarness.waitFor(() -> notices.contains(AdsManager.NOTI_NEED_RELOAD_AD), 2000));
        // With the dialog closed, back pops to the first screen again.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, activity.fragmentStackCount());
    }

    /** Back from the background (that resume loads a video), then 播放 on an album: the video shows. */
    private AlertDialog videoOnPlay() {
        MediaClassicActivity activity = launch();
        // Returning from the background loads the rewarded video that 播放 then shows.
        controller.pause().resume();
        AppHarness.tapText(activity, "西游记");
        AppHarness.tapText(activity, "播放");
        return shownDialog();
    }

    @Test
    public void rewardedVideoClosedEarlyKeepsAlbumShut() {
        videoOnPlay().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> false, 100);

        // Closing early shows this toast and keeps the album closed, so the stack stays at 2.
        assertEquals("观看完整视频后才能进入此专辑,谢谢", ShadowToast.getTextOfLatestToast());
        assertEquals(2, controller.get().fragmentStackCount());
    }

    @Test
    public void rewardedVideoWatchedToTheEndOpensPlaylist() {
        videoOnPlay().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> AppHarness.texts(controller.get()).contains("第一回"), 2000);

        // Watching to the end pushes the playlist as a third screen.
        assertEquals(3, controller.get().fragmentStackCount());
        assertTrue(AppHarness.texts(controller.get()).contains("第一回"));
    }

    @Test
    public void transparentAdScreenSwallowsKeysWhileItsAdIsStored() {
        // While an ad object is stored under the screen's id, its keys are swallowed.
        ADLayer.getInstance().putObject("ad1", new ADTransparentBackground.ADObjectInterface());
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("id", "ad1");
        ADTransparentBackground screen = Robolectric.buildActivity(ADTransparentBackground.class, intent).create().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.dispatchKeyEvent(back));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));

        screen.stop();
        // Stopping the screen removes its stored ad object.
        assertNull(ADLayer.getInstance().getObject("ad1"));
        screen.dispatchKeyEvent(back); // keys arriving while it finishes go on as usual
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without an id extra the screen finishes during create.
        ADTransparentBackground noId = Robolectric.buildActivity(ADTransparentBackground.class).create().get();
        assertTrue(noId.isFinishing());
        noId.dispatchKeyEvent(back);
    }

    @Test
    public void reloadBroadcastReachesActivityWhichReloadsInterstitial() {
        launch();
        ADLInstlManager instl = ADLInstlManager.getInstance();
        assertFalse(instl.isReady());

        // A failed-load event makes the activity reload the interstitial, so the manager becomes
        // ready.
        instl.getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, "gdt");
        assertTrue(AppHarness.waitFor(instl::isReady, 2000));
        assertTrue(logged("LoadInstADFailed"));
    }
}
