package com.mivania.mediaclassicbase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlist downloads (row and player buttons, states, cancel, 清空) and the 推荐 APK download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Response bodies are read from this directory, so a request path maps one-to-one onto a file
     * below it.
     */
    private static final File ROOT = new File("stubs/server").getAbsoluteFile();
    /**
     * These are the download file names of 第一回 (row 0) and 第二回 (row 1), as the assertions below
     * pair them.
     */
    private static final String XIYOU1 = "6f026a0ab2558114e2921fb1df759b93", XIYOU2 = "62fa7197408f723b01c856beeeca0620";
    private static HttpServer server;
    // stubs/server, but a held path sends half its body and waits for release, a missing path is 404
    private static volatile String heldPath, missingPath;
    private static volatile CountDownLatch release;
    /**
     * Keyed by request path. "" means the request came without an Authorization header; null means
     * the path was never requested.
     */
    private static final Map<String, String> auths = new ConcurrentHashMap<>();

    @BeforeClass
    public static void serve() throws Exception {
        // The port is fixed, and stopServing frees it so a later class can bind it again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File f = new File(ROOT, path);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            auths.put(path, auth == null ? "" : auth);
            try (OutputStream out = exchange.getResponseBody()) {
                // A missing path gets 404 even though its file exists. This is what puts a row
                // into the error state.
                if (!f.isFile() || path.equals(missingPath)) {
                    // A length of -1 tells HttpExchange that there is no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                // The full length is announced even for a held path, so the client knows the total
                // and its progress stops at half.
                exchange.sendResponseHeaders(200, data.length);
                // Integer half. For a 1001-byte file, 500 bytes go out before the wait.
                int half = path.equals(heldPath) ? data.length / 2 : data.length;
                out.write(data, 0, half);
                // Without the flush, the first half could stay buffered and no progress would show
                // while held.
                out.flush();
                if (half < data.length) {
                    // Blocks this handler thread until the test or endProcess counts the latch
                    // down.
                    release.await();
                    out.write(data, half, data.length - half);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            }
            // Reached after the catch too, so a cancelled exchange is still closed.
            exchange.close();
        });
        // Each request gets its own thread. On a single thread, a held response would stall every
        // later request, including the next queued download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void reset() {
        heldPath = null;
        missingPath = null;
        // A latch cannot be re-armed once it has been counted down, so each test needs a fresh
        // one.
        release = new CountDownLatch(1);
        auths.clear();
    }

    @After
    public void endProcess() throws Exception {
        // Releases any handler still waiting on a held path, so its thread ends before the process
        // is torn down.
        release.countDown();
        AppHarness.endProcess();
    }

    private static MediaClassicActivity openPlaylist() {
        MediaClassicActivity activity = AppHarness.launch();
        AppHarness.tapText(activity, "西游记");
        AppHarness.tapText(activity, "播放");
        // a rewarded video may gate the album: watch it to the end
        Dialog video = ShadowDialog.getLatestDialog();
        if (video != null && video.isShowing())
            AppHarness.tap(AppHarness.viewWithText(video.getWindow().getDecorView(), "看完"));
        // The playlist is loaded once row 1 is bound.
        AppHarness.waitFor(() -> row(activity, 1) != null, 3000);
        return activity;
    }

    /**
     * Rows are matched by the position tag, not by child index, since a ListView holds only the
     * children it shows. Returns null when the list or the row is not on screen.
     */
    private static View row(MediaClassicActivity activity, int pos) {
        ListView list = AppHarness.screen(activity).findViewById(R.id.PlaylistView);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (Integer.valueOf(pos).equals(list.getChildAt(i).getTag()))
                return list.getChildAt(i);
        return null;
    }

    private static void tapDownload(MediaClassicActivity activity, int pos) {
        AppHarness.tap(row(activity, pos).findViewById(R.id.downloadStateWrap));
    }

    /** What a row's download corner shows: an icon, the progress ring, or nothing (downloaded). */
    private static String state(MediaClassicActivity activity, int pos) {
        View row = row(activity, pos);
        DonutProgress ring = row.findViewById(R.id.downloadProgress);
        // A visible ring takes precedence over the icon underneath.
        if (ring.getVisibility() == View.VISIBLE)
            return "ring " + ring.getProgress();
        ImageView icon = row.findViewById(R.id.downloadState);
        if (!(icon.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) icon.getDrawable()).getBitmap() == null)
            return "downloaded";
        // Robolectric's shadow records the resource the bitmap was decoded from, which identifies
        // the icon.
        int res = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
        return res == R.drawable.playlist_download_state_download ? "download"
                : res == R.drawable.playlist_download_state_pending ? "pending"
                : res == R.drawable.playlist_download_state_error ? "error" : "res " + res;
    }

    private static void awaitState(MediaClassicActivity activity, int pos, String expected) {
        AppHarness.waitFor(() -> state(activity, pos).equals(expected), 5000);
        // waitFor only times out, so this assertion reports the state actually reached.
        assertEquals(expected, state(activity, pos));
    }

    private static File downloaded(String md5) {
        return new File(Common.Default.getDownloadsDirectory(), md5 + ".mp4");
    }

    @Test
    public void rowDownloadShowsPendingRingThenDownloadedAndPlaysTheLocalFile() throws Exception {
        MediaClassicActivity activity = openPlaylist();
        heldPath = "/media/西游记/第二回.mp3";
        tapDownload(activity, 1);
        long size = new File(ROOT, heldPath).length();
        // Integer arithmetic matches the server's half. For 1001 bytes, 500 * 100 / 1001 = 49.
        awaitState(activity, 1, "ring " + (size / 2 * 100 / size));
        // one download at a time: the next waits
        tapDownload(activity, 0);
        // Pending is asserted at once, while row 1 is still held, so the queue, not timing,
        // decides it.
        assertEquals("pending", state(activity, 0));

        release.countDown();
        awaitState(activity, 1, "downloaded");
        awaitState(activity, 0, "downloaded");
        // Identical bytes show the second half was appended after the wait and the file was moved
        // into the downloads directory.
        assertArrayEquals(Files.readAllBytes(new File(ROOT, heldPath).toPath()), Files.readAllBytes(downloaded(XIYOU2).toPath()));
        assertTrue(downloaded(XIYOU1).isFile());
        // "" means the row download sent no Authorization header.
        assertEquals("", auths.get(heldPath));

        // the stream that the playlist started may have reached 第二回 meanwhile: stop it first
        AudioPlayer player = AudioPlayer.getInstance();
        player.stop();
        AppHarness.tapText(activity, "第二回");
        assertTrue(AppHarness.waitFor(() -> player.isPlaying() && "第二回".equals(player.getPlayingItem().get("name")), 5000));
        // Played from the downloaded file, not streamed.
        assertTrue(player.isLocalFile());
    }

    @Test
    public void missingFileShowsErrorAndTapsCancel() {
        MediaClassicActivity activity = openPlaylist();
        missingPath = "/media/西游记/第二回.mp3";
        tapDownload(activity, 1);
        awaitState(activity, 1, "error");
        // A tap on the error state clears it back to the plain download icon.
        tapDownload(activity, 1);
        assertEquals("download", state(activity, 1));

        // Held, so the cancel below lands mid-transfer.
        heldPath = "/media/西游记/第一回.mp3";
        tapDownload(activity, 0);
        assertTrue(AppHarness.waitFor(() -> state(activity, 0).startsWith("ring "), 5000));
        tapDownload(activity, 0);
        assertEquals("download", state(activity, 0));
        // nothing downloads: the CPU may sleep
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The unfinished download lives here until it completes. Removal is awaited because it may
        // not happen on the tapping thread.
        File partial = new File(Common.Default.getCacheDirectory() + "/DownloadTemp/" + XIYOU1 + ".mp4");
        assertTrue(AppHarness.waitFor(() -> !partial.exists(), 3000));

        // the cancelled task is gone: a new tap downloads the track
        heldPath = null;
        tapDownload(activity, 0);
        awaitState(activity, 0, "downloaded");
        assertTrue(downloaded(XIYOU1).isFile());
    }

    @Test
    public void playerDownloadButtonSendsTheIndexCredentials() throws Exception {
        MediaClassicActivity activity = openPlaylist();
        // as the index would give them
        Field index = ContentManager.class.getDeclaredField("m_indexObject");
        index.setAccessible(true);
        Map down = (Map) ((Map) index.get(ContentManager.getInstance())).get("down");
        down.put("user", "reader");
        down.put("pwd", "secret");

        AppHarness.tapText(activity, "第二回");
        Dialog player = ShadowDialog.getLatestDialog();
        AppHarness.tap(player.getWindow().getDecorView().findViewById(R.id.downloadButtonImageView));
        // The player dialog closes when the download starts from it.
        assertFalse(player.isShowing());
        assertTrue(AppHarness.waitFor(() -> downloaded(XIYOU2).isFile(), 5000));
        // OkHttp's Credentials.basic gives the expected "Basic …" header value for user and
        // password.
        assertEquals(okhttp3.Credentials.basic("reader", "secret"), auths.get("/media/西游记/第二回.mp3"));
    }

    @Test
    public void clearDeletesTheAlbumsDownloadsOnly() throws Exception {
        // A download that is not in this album. Clearing must leave it.
        File other = downloaded("ed6b3252648cb4bed8b50924c9aea2e7");
        for (File f : new File[]{downloaded(XIYOU1), downloaded(XIYOU2), other}) {
            f.getParentFile().mkdirs();
            // Written before launch, so the rows open already in the downloaded state.
            Files.write(f.toPath(), new byte[16000]);
        }
        MediaClassicActivity activity = openPlaylist();
        assertEquals("downloaded", state(activity, 1));

        // Opens the 清空 confirmation dialog. Its positive button deletes.
        AppHarness.tap(AppHarness.screen(activity).findViewById(R.id.rightButtonWrap));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> !downloaded(XIYOU1).exists(), 2000);

        assertFalse(downloaded(XIYOU1).exists());
        assertFalse(downloaded(XIYOU2).exists());
        assertTrue(other.exists());
        assertEquals("download", state(activity, 1));
    }

    @Test
    public void recommendedAppDownloadsWithProgressAndAsksToInstallIt() throws Exception {
        Settings.getInstance().enabledRecommend = true;
        // Held, so the progress dialog can be seen stopping at half.
        heldPath = "/apks/tingshu.apk";
        MediaClassicActivity activity = AppHarness.launch();
        assertTrue(AppHarness.waitFor(() -> RecommendsManager.getInstance().appInfos().size() == 2, 5000));
        activity.showOrHideResideMenu();
        // Tapping waits until the menu has been laid out, so the entry lookup finds placed views.
        AppHarness.waitFor(() -> !AppHarness.resideMenu(activity).isLayoutRequested(), 1000);
        AppHarness.tap(AppHarness.viewWithText(AppHarness.resideMenu(activity), "推荐"));
        AppHarness.tapText(activity, "听书助手：好用的应用");

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否下载 听书助手", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 2000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // 50 is the server's half, reported as a percentage.
        assertTrue(AppHarness.waitFor(() -> progress.getProgress() == 50, 5000));
        assertTrue(progress.isShowing());

        release.countDown();
        assertTrue(AppHarness.waitFor(() -> !progress.isShowing(), 5000));
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Common.Default.getCacheDirectory(), "apk/tingshu.apk"), apk);
        assertArrayEquals(Files.readAllBytes(new File(ROOT, "apks/tingshu.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // Only the install prompt is started, nothing else.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
