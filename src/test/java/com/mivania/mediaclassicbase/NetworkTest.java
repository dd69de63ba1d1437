package com.mivania.mediaclassicbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app against the backend stand-in, served from before the start: covers, the refreshed catalogue, policy, 推荐. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = AppHarness.serve();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    /** The centre pixel of what the ImageView shows. */
    private static int shownPixel(ImageView view) {
        // 0 when nothing decoded is shown.
        if (!(view.getDrawable() instanceof BitmapDrawable))
            return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int served(String path) {
        // The served file is sampled at (32, 32).
        return BitmapFactory.decodeFile("stubs/server/" + path).getPixel(32, 32);
    }

    private static ImageView coverOf(MediaClassicActivity activity, String name) {
        // The cover is a sibling of the name text in the same cell.
        return ((View) AppHarness.viewWithText(AppHarness.screen(activity), name).getParent()).findViewById(R.id.itemCover);
    }

    @Test
    public void startShowsTheRefreshedCatalogueWithDownloadedCovers() {
        MediaClassicActivity activity = AppHarness.launch();

        assertTrue(AppHarness.waitFor(() -> AppHarness.texts(activity).contains("红楼梦"), 5000));
        assertTrue(AppHarness.waitFor(() -> shownPixel(coverOf(activity, "西游记")) == served("covers/xiyou.png")
                && shownPixel(coverOf(activity, "红楼梦")) == served("covers/honglou.png"), 5000));
        // The cover cache file is named by the whole encoded URL.
        assertTrue(new File(Common.Default.getCoverCachePath(), Uri.encode("http://127.0.0.1:8765/covers/honglou.png")).isFile());
    }

    @Test
    public void coversOfOneFileNameInTwoFoldersStayApart() {
        List<String> loaded = new CopyOnWriteArrayList<>();
        // Registered before launch, so the first cover loads are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ContentManager.NOTI_CONTENT_LOADIMAGE_DONE.equals(intent.getStringExtra("name")))
                    loaded.add(intent.getStringExtra("url"));
            }
        }, new IntentFilter(Common.getInstance().getNotifyTag()));
        AppHarness.launch();
        // Two URLs share the file name xiyou.png but serve different images. Keying the cache by
        // file name alone would mix them up.
        server.createContext("/other/xiyou.png", exchange -> {
            byte[] data = Files.readAllBytes(new File("stubs/server/covers/honglou.png").toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        try {
            ContentManager cm = ContentManager.getInstance();
            String xiyou = "http://127.0.0.1:8765/covers/xiyou.png", other = "http://127.0.0.1:8765/other/xiyou.png";
            assertTrue(AppHarness.waitFor(() -> loaded.contains(xiyou), 5000));
            // The first query starts the download. The bitmap is read only after its done
            // broadcast.
            cm.queryImageFromUrl(other);
            assertTrue(AppHarness.waitFor(() -> loaded.contains(other), 5000));
            Bitmap image = cm.queryImageFromUrl(other);
            assertEquals(served("covers/honglou.png"), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        } finally {
            // The server lives for the whole class, so the extra context must go.
            server.removeContext("/other/xiyou.png");
        }
    }

    /** On YunOS a cell whose cover comes later shows the name in the cover's place, then the cover with its caption. */
    @Test
    public void onYunOSACoverArrivingLaterShowsWithItsName() {
        ShadowSystemProperties.override("ro.yunos.version", "3.0");
        // HttpServer picks the longest matching context, so every cover here gets 404.
        server.createContext("/covers/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MediaClassicActivity activity = AppHarness.launch();
        assertTrue(AppHarness.waitFor(() -> AppHarness.texts(activity).contains("红楼梦"), 5000));
        GridView grid = AppHarness.screen(activity).findViewById(R.id.itemsGridView);
        View cell = (View) AppHarness.viewWithText(grid, "西游记").getParent().getParent();
        // While the cover is missing, the caption below it is empty.
        assertEquals("", ((TextView) cell.findViewById(R.id.itemNameTextView)).getText().toString());
        int position = (int) cell.getTag();
        // A null convertView gives a fresh view bound while the cover is missing. It is later
        // reused as the recycled view.
        View recycled = grid.getAdapter().getView(position, null, grid); // bound while the cover is missing

        server.removeContext("/covers/");
        // Rebinding a recycled view requests the cover again, now that it is served.
        grid.getAdapter().getView(position, recycled, grid); // asks for the cover again
        assertTrue(AppHarness.waitFor(() -> shownPixel(cell.findViewById(R.id.itemCover)) == served("covers/xiyou.png"), 5000));
        assertEquals("西游记", ((TextView) cell.findViewById(R.id.itemNameTextView)).getText().toString());
        grid.getAdapter().getView(position, recycled, grid);
        // A recycled view must not keep its cover hidden from the missing-cover binding.
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.itemCover).getVisibility());
    }

    @Test
    public void policyBringsRecommendWhichListsTheAppsWithIcons() {
        MediaClassicActivity activity = AppHarness.launch();
        ViewGroup menu = AppHarness.resideMenu(activity).findViewById(com.mivania.residemenu.R.id.layout_left_menu);

        // the policy (channel baidu reads no 推荐 from settings) is fetched 5 s after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppHarness.waitFor(() -> AppHarness.viewWithText(menu, "推荐") != null, 5000));

        activity.showOrHideResideMenu();
        AppHarness.waitFor(() -> false, 100);
        AppHarness.tap(AppHarness.viewWithText(menu, "推荐"));
        assertTrue(AppHarness.waitFor(() -> AppHarness.texts(activity).containsAll(Arrays.asList("推荐", "听书助手：好用的应用", "相声大全：好用的应用")), 3000));
        assertFalse(AppHarness.resideMenu(activity).isOpened());

        ListView list = AppHarness.screen(activity).findViewById(R.id.recommendsListView);
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String desc = ((TextView) row.findViewById(R.id.recommendsDescTextView)).getText().toString();
            assertEquals(desc, served(desc.startsWith("听书") ? "icons/tingshu.png" : "icons/xiangsheng.png"),
                    shownPixel(row.findViewById(R.id.recommendsIconImageView)));
        }
        // The 推荐 screen uses the toolbar colour for its navigation bar.
        assertEquals(activity.getColor(R.color.UIToolbarColor),
                ((ColorDrawable) AppHarness.screen(activity).findViewById(R.id.navigationBar).getBackground()).getColor());
    }
}
