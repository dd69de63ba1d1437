package com.mivania.mediaclassicbase;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import com.mivania.gdg.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 设置: the 自动播放下一集 switch, 清空缓存, 问题反馈 and the version footer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    private static void openSettings(MediaClassicActivity activity) {
        activity.showOrHideResideMenu();
        // Waits for the menu's layout before tapping into it. The result is ignored, and the tap
        // fails on its own if the menu is not ready.
        AppHarness.waitFor(() -> !AppHarness.resideMenu(activity).isLayoutRequested(), 1000);
        AppHarness.tap(AppHarness.viewWithText(AppHarness.resideMenu(activity), "设置"));
        // 清空缓存 appears only on the settings screen, so its presence marks the screen as shown.
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("清空缓存"), 3000);
    }

    private static Switch autoPlayNextSwitch(MediaClassicActivity activity) {
        return AppHarness.screen(activity).findViewById(R.id.switchButton);
    }

    @Test
    public void autoPlayNextSwitchIsSavedAndReadAtTheNextStart() throws Exception {
        MediaClassicActivity activity = AppHarness.launch();
        openSettings(activity);
        // Screen order: title, section header and its switch, cache entry, feedback header and
        // entry, then the version footer.
        assertEquals(Arrays.asList("设置", "播放", "自动播放下一集", "清空缓存", "反馈", "问题反馈", "1.0.30.312"), AppHarness.texts(activity));
        assertTrue(autoPlayNextSwitch(activity).isChecked());

        AppHarness.tap(autoPlayNextSwitch(activity));
        // The tap changes the setting at once, before any restart.
        assertFalse(Settings.getInstance().autoPlayNext);

        // After the restart, the value can only come from saved storage.
        MediaClassicActivity restarted = AppHarness.restart();
        assertFalse(Settings.getInstance().autoPlayNext);
        openSettings(restarted);
        assertFalse(autoPlayNextSwitch(restarted).isChecked());
    }

    @Test
    public void clearCacheDeletesAllDownloads() throws Exception {
        MediaClassicActivity activity = AppHarness.launch();
        File downloads = new File(Common.Default.getDownloadsDirectory());
        // Two files named by their hash plus .mp4, 16000 bytes each, stand in for downloaded
        // items.
        for (String md5 : new String[]{"6f026a0ab2558114e2921fb1df759b93", "ed6b3252648cb4bed8b50924c9aea2e7"})
            Files.write(new File(downloads, md5 + ".mp4").toPath(), new byte[16000]);
        openSettings(activity);

        AppHarness.tapText(activity, "清空缓存");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion can finish after the click returns. The result is ignored, and the assertion
        // below fails if the folder is still not empty.
        AppHarness.waitFor(() -> downloads.list().length == 0, 2000);

        assertEquals(0, downloads.list().length);
    }

    @Test
    public void feedbackOffersMailClients() {
        MediaClassicActivity activity = AppHarness.launch();
        openSettings(activity);

        AppHarness.tapText(activity, "问题反馈");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("问题反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the leading lines are fixed. Anything after the channel line is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("名称: 古典评书\n版本: 1.0.30\n渠道: baidu\n"));
    }
}
