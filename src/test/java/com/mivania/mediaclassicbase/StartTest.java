package com.mivania.mediaclassicbase;

import android.widget.ImageView;

import com.mivania.gdg.AppHarness;
import com.mivania.residemenu.ResideMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, browsing and navigation on the bundled catalogue (no server: the refresh fails quietly). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    private static int leftButtonImage(MediaClassicActivity activity) {
        // Returns the drawable's resource id, to tell the menu icon from the return icon.
        return shadowOf(((ImageView) AppHarness.screen(activity).findViewById(R.id.leftButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsRootEntriesByOrderUnderAppName() {
        MediaClassicActivity activity = AppHarness.launch();

        // The app name comes first, then each root entry followed by its album count, in catalogue
        // order.
        assertEquals(Arrays.asList("古典评书", "西游记", "专辑数 : 2", "评书", "专辑数 : 2"), AppHarness.texts(activity));
        assertEquals(R.drawable.menu, leftButtonImage(activity));
    }

    @Test
    public void folderOpensNestedGridAndAlbumOpensItsPage() {
        MediaClassicActivity activity = AppHarness.launch();

        AppHarness.tapText(activity, "评书");
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("三国演义"), 3000);
        List<String> texts = AppHarness.texts(activity);
        assertEquals("评书", texts.get(0));
        assertTrue(texts.containsAll(Arrays.asList("三国演义", "水浒传")));
        // On a nested screen, the return icon replaces the menu icon.
        assertEquals(R.drawable.menu_return, leftButtonImage(activity));

        AppHarness.tapText(activity, "三国演义");
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("作者: 单田芳"), 3000);
        // These are the album page's fields as shown: name, author, episode count and description,
        // with the 收藏 and 播放 buttons.
        assertTrue(AppHarness.texts(activity).containsAll(Arrays.asList("三国演义", "作者: 单田芳", "集数: 3", "东汉末年，群雄并起。", "收藏", "播放")));

        // the left button pops one screen at a time
        AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.leftButtonWrap));
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("水浒传"), 3000);
        assertEquals("评书", AppHarness.texts(activity).get(0));
    }

    @Test
    public void backPopsThenClosesMenuThenMovesTaskBack() {
        MediaClassicActivity activity = AppHarness.launch();
        AppHarness.tapText(activity, "评书");
        AppHarness.waitFor(() -> AppHarness.texts(activity).contains("三国演义"), 3000);

        // The first back pops 评书 and leaves only the root screen.
        activity.onBackPressed();
        assertEquals(1, activity.fragmentStackCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        ResideMenu menu = AppHarness.resideMenu(activity);
        activity.showOrHideResideMenu();
        assertTrue(menu.isOpened());
        // With the menu open, back closes the menu instead of leaving.
        activity.onBackPressed();
        assertFalse(menu.isOpened());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // At the root with the menu closed, back moves the task to the background but does not
        // finish the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
