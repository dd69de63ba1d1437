package com.mivania.mediaclassicbase;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.gdg.AppHarness;
import com.mivania.residemenu.ResideMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu of MediaClassicActivity: opening it, its entries, 推荐, and the swipe on pushed screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    private static ViewGroup leftMenu(MediaClassicActivity activity) {
        return AppHarness.resideMenu(activity).findViewById(com.mivania.residemenu.R.id.layout_left_menu);
    }

    private static List<String> entries(MediaClassicActivity activity) {
        List<String> out = new ArrayList<>();
        ViewGroup menu = leftMenu(activity);
        for (int i = 0; i < menu.getChildCount(); i++)
            out.add(((TextView) menu.getChildAt(i).findViewById(com.mivania.residemenu.R.id.tv_title)).getText().toString());
        return out;
    }

    /**
     * A finger moving right near the window's bottom (below the grid's entries: a sideways move on
     * an entry is still a tap for a GridView), through the activity as Android delivers it.
     */
    private static void swipeRight(MediaClassicActivity activity) {
        // 90 % of the height keeps the finger below the grid entries.
        float y = activity.getWindow().getDecorView().getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        // The x coordinate runs from 20 through five 40-px steps to 220, with events 10 ms apart.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 5; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 40, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 220, y, 0));
        // Lets the menu's open animation run.
        AppHarness.waitFor(() -> false, 100);
    }

    private static void tapEntry(MediaClassicActivity activity, String title) {
        // Entries can be added after the menu is built, so the test waits for the title to appear.
        AppHarness.waitFor(() -> AppHarness.viewWithText(leftMenu(activity), title) != null, 3000);
        AppHarness.tap(AppHarness.viewWithText(leftMenu(activity), title));
    }

    @Test
    public void opensFromLeftButtonAndBySwipe() {
        MediaClassicActivity activity = AppHarness.launch();
        ResideMenu menu = AppHarness.resideMenu(activity);

        AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.leftButtonWrap));
        assertTrue(menu.isOpened());
        // a tap on the shrunk content closes it
        AppHarness.waitFor(() -> false, 100);
        AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.itemsGridView));
        assertFalse(menu.isOpened());

        swipeRight(activity);
        assertTrue(menu.isOpened());
    }

    @Test
    public void entriesSwitchTheScreenAndCloseTheMenu() {
        MediaClassicActivity activity = AppHarness.launch();
        ResideMenu menu = AppHarness.resideMenu(activity);
        assertEquals(Arrays.asList("主页", "收听历史", "收藏选集", "设置"), entries(activity));

        for (String title : new String[]{"收听历史", "收藏选集", "设置", "主页"}) {
            // each screen's left button opens the menu
            AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.leftButtonWrap));
            assertTrue(menu.isOpened());
            tapEntry(activity, title);
            assertFalse(title, menu.isOpened());
            AppHarness.waitFor(() -> false, 500);
            // A menu entry replaces the root screen rather than pushing onto it.
            assertEquals(1, activity.fragmentStackCount());
            // The home screen's title is 古典评书, not its menu entry's name.
            assertEquals(title.equals("主页") ? "古典评书" : title, AppHarness.texts(activity).get(0));
        }
    }

    @Test
    public void recommendIsListedOnlyWhileEnabled() {
        Settings.getInstance().enabledRecommend = true;
        MediaClassicActivity activity = AppHarness.launch();
        // 推荐 follows the four fixed entries.
        assertEquals("推荐", entries(activity).get(4));

        // a policy update that turns it off takes it out of the menu
        Settings.getInstance().enabledRecommend = false;
        Intent intent = new Intent(Common.getInstance().getNotifyTag());
        intent.putExtra("name", Settings.NOTI_SETTINGS_UPDATE_DONE);
        // The menu is rebuilt on this notification, not when the flag changes.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        AppHarness.waitFor(() -> false, 100);
        assertEquals(Arrays.asList("主页", "收听历史", "收藏选集", "设置"), entries(activity));
    }

    @Test
    public void swipeDoesNotOpenTheMenuOverAPushedScreen() {
        MediaClassicActivity activity = AppHarness.launch();
        ResideMenu menu = AppHarness.resideMenu(activity);
        AppHarness.tapText(activity, "评书");
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("三国演义"), 3000);

        swipeRight(activity);
        assertFalse(menu.isOpened());

        // On a pushed screen, the left button goes back instead of opening the menu.
        AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.leftButtonWrap));
        AppHarness.waitFor(() -> false, 500);
        assertEquals(1, activity.fragmentStackCount());
        // Back at the root, the same swipe opens the menu.
        swipeRight(activity);
        assertTrue(menu.isOpened());
    }
}
