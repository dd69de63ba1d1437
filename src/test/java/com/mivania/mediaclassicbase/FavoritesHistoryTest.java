package com.mivania.mediaclassicbase;

import android.app.Dialog;
import android.view.View;

import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 收藏选集 and 收听历史: what the album page and the player record, listed and reopened. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = AppHarness.serve();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    private static void openAlbum(MediaClassicActivity activity, String folder, String album) {
        AppHarness.tapText(activity, folder);
        AppHarness.tapText(activity, album);
        // The 播放 button marks the album page as loaded.
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("播放"), 3000);
    }

    private static void openMenuEntry(MediaClassicActivity activity, String entry) {
        activity.showOrHideResideMenu();
        // A wait with no condition: it just lets the menu animation run for 100 ms.
        AppHarness.waitFor(() -> false, 100);
        AppHarness.tap(AppHarness.viewWithText(AppHarness.resideMenu(activity), entry));
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains(entry), 3000);
    }

    @Test
    public void favoriteIsListedAndOpensItsAlbumAlsoAfterRestart() throws Exception {
        MediaClassicActivity activity = AppHarness.launch();
        openAlbum(activity, "评书", "三国演义");
        AppHarness.tapText(activity, "收藏");

        openMenuEntry(activity, "收藏选集");
        assertEquals(Arrays.asList("收藏选集", "三国演义", "作者: 单田芳"), AppHarness.texts(activity));

        // The favourite must survive a process restart, so it is persisted.
        MediaClassicActivity restarted = AppHarness.restart();
        openMenuEntry(restarted, "收藏选集");
        assertEquals(Arrays.asList("收藏选集", "三国演义", "作者: 单田芳"), AppHarness.texts(restarted));

        AppHarness.tapText(restarted, "三国演义");
        AppHarness.waitFor(() -> AppHarness.texts(restarted).contains("集数: 3"), 3000);
        assertTrue(AppHarness.texts(restarted).contains("东汉末年，群雄并起。"));
    }

    @Test
    public void playedEpisodeIsListedInHistoryAndATapResumesThere() {
        MediaClassicActivity activity = AppHarness.launch();
        openAlbum(activity, "评书", "三国演义");
        AppHarness.tapText(activity, "播放");
        // a rewarded video may gate the album: watch it to the end
        Dialog video = ShadowDialog.getLatestDialog();
        if (video != null && video.isShowing())
            AppHarness.tap(AppHarness.viewWithText(video.getWindow().getDecorView(), "看完"));
        AppHarness.tapText(activity, "第二回");

        AudioPlayer player = AudioPlayer.getInstance();
        // The episode plays for at least 1.5 s, so there is a position to resume from.
        assertTrue(AppHarness.waitFor(() -> player.isPlaying() && player.playingDuration() >= 1.5, 10000));
        AppHarness.waitFor(() -> false, 600); // a history tick
        player.stop();

        // A dialog left over from playback would cover the menu.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null)
            dialog.dismiss();
        openMenuEntry(activity, "收听历史");
        // The history row names the last episode played.
        assertEquals(Arrays.asList("收听历史", "三国演义", "上次收听: 第二回"), AppHarness.texts(activity));

        AppHarness.tapText(activity, "三国演义");
        assertTrue(AppHarness.waitFor(() -> player.isPlaying(), 10000));
        assertEquals("第二回", player.getPlayingItem().get("name"));
        // Resumes at the recorded position, not from the start.
        assertTrue(player.playingDuration() >= 1.5);
    }
}
