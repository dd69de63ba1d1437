package com.mivania.mediaclassicbase;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pulling the root grid down, starting with the server down (the start's own refresh fails). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Runs after every test, failed or not, so the next test never starts inside this one's
     * process.
     */
    @After
    public void endProcess() throws Exception {
        AppHarness.endProcess();
    }

    /** A finger dragging the grid down from its top, through the activity as Android delivers it. */
    private static SwipeRefreshLayout pullDown(MediaClassicActivity activity) throws Exception {
        SwipeRefreshLayout swipe = AppHarness.screen(activity).findViewById(R.id.itemsSwiperefresh);
        int[] loc = new int[2];
        swipe.getLocationInWindow(loc);
        // Ten pixels below the layout's top puts the touch on the grid's first row. Each move adds
        // 40 dp, so the six moves drag 240 dp in all (480 px at density 2.0), which is enough for
        // the spinner to show, as the assertion below requires.
        float x = loc[0] + swipe.getWidth() / 2f, y = loc[1] + 10, step = 40 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Every event shares downTime t. Moves come 20 ms apart (20 to 120 ms), and UP comes 20 ms
        // after the last move, at the last move's position.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x, y + 6 * step, 0));
        assertTrue("the spinner shows", swipe.isRefreshing());
        // the refresh listener is called when the spinner's move into place ends, a view animation
        // that runs as frames are drawn; Robolectric draws none, so the test makes that call
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    @Test
    public void pullDownFailsQuietlyThenLoadsTheNewIndexWhichTheNextStartUses() throws Exception {
        MediaClassicActivity activity = AppHarness.launch();
        SwipeRefreshLayout swipe = pullDown(activity);
        // No server is running yet, so this refresh fails. The grid keeps the bundled entries,
        // with no error shown.
        assertTrue(AppHarness.waitFor(() -> !swipe.isRefreshing(), 5000));
        assertEquals(Arrays.asList("古典评书", "西游记", "专辑数 : 2", "评书", "专辑数 : 2"), AppHarness.texts(activity));

        HttpServer server = AppHarness.serve();
        try {
            pullDown(activity);
            assertTrue(AppHarness.waitFor(() -> AppHarness.texts(activity).contains("红楼梦"), 5000));
            assertTrue(AppHarness.waitFor(() -> !swipe.isRefreshing(), 1000));
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the port bound for later
            // tests.
            server.stop(0);
        }
        // The index is kept on disk exactly as served, byte for byte, without decrypting it first.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/index.enc")),
                Files.readAllBytes(Paths.get(Common.Default.getIndexDataPath())));

        // the next start, the server down again: the kept index is loaded
        MediaClassicActivity next = AppHarness.restart();
        // The condition never holds, so this only lets the restarted app run for one second, with
        // its own refresh failing. The result is ignored.
        AppHarness.waitFor(() -> false, 1000);
        assertTrue(AppHarness.texts(next).containsAll(Arrays.asList("西游记", "评书", "红楼梦")));
    }

    @Test
    public void pullDownToAnIndexWithNoEntriesStopsTheSpinnerAndKeepsTheGrid() throws Exception {
        // an index that decrypts (the app's zero key, IV first) and parses, but lists no albums
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(new byte[16]));
        byte[] body = cipher.doFinal("{\"content\":{\"items\":[]}}".getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/index.enc", exchange -> {
            // The declared length counts the 16-byte block written ahead of the ciphertext.
            exchange.sendResponseHeaders(200, 16 + body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16]);
                out.write(body);
            }
        });
        server.start();
        try {
            MediaClassicActivity activity = AppHarness.launch();
            // The launch's own refresh already reached this server, so this grid is what an empty
            // index leaves in place.
            List<String> grid = AppHarness.texts(activity);
            SwipeRefreshLayout swipe = pullDown(activity);
            assertTrue(AppHarness.waitFor(() -> !swipe.isRefreshing(), 5000));
            assertEquals(grid, AppHarness.texts(activity));
        } finally {
            server.stop(0);
        }
    }
}
