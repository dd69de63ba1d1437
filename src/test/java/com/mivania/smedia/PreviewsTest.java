package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.gdg.AppHarness;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 19: previews of pictures, local (LocalManager) and over http (NetManager), set up as the
 * README shows; finished work is announced on smedia's notify tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewsTest {
    /**
     * Resolved against the directory the tests run from.
     */
    private static final File PICTURE = new File("stubs/server/covers/xiyou.png").getAbsoluteFile();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Intent> notices = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sMedia.getInstance().setContext(context);
        // The working directory sits in the temporary folder, so each test starts with nothing
        // cached.
        sMedia.getInstance().setWorkingDirectory(tmp.getRoot().getPath() + "/sMedia");
        sMedia.getInstance().Init();
        // The receiver is registered before any work starts, so no notice is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                notices.add(intent);
            }
        }, new IntentFilter(Common.getInstance().getNotifyTag()));
    }

    private static void assertPreviewOfPicture(Bitmap preview) {
        assertEquals(160, preview.getWidth());
        assertEquals(90, preview.getHeight());
        // The centre of the 160 × 90 preview is (80, 45).
        assertEquals(BitmapFactory.decodeFile(PICTURE.getPath()).getPixel(32, 32), preview.getPixel(80, 45));
    }

    @Test
    public void localPictureGetsAPreviewOfTheAskedSize() throws Exception {
        PreviewsManager.LocalManager previews = new PreviewsManager.LocalManager(
                tmp.getRoot() + "/previews.json", tmp.getRoot() + "/previews", new Common.Data.Size(160, 90));
        previews.load();

        String key = previews.getPreviewImageAsync(PICTURE.getPath());
        // Other notices are skipped. Only one that has this key and the finished name counts,
        // within 5000 ms.
        assertTrue(AppHarness.waitFor(() -> notices.stream().anyMatch(n -> key.equals(n.getStringExtra("key"))
                && PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED.equals(n.getStringExtra("name"))), 5000));
        assertPreviewOfPicture(previews.queryPreviewImage(key));
    }

    @Test
    public void httpPictureThatFailsOnceIsFetchedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        byte[] png = Files.readAllBytes(PICTURE.toPath());
        // Port 0 takes any free port, and the URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            // The first request gets 503 with no body (length -1). Every later request gets 200
            // with the PNG.
            boolean ok = requests.incrementAndGet() > 1;
            exchange.sendResponseHeaders(ok ? 200 : 503, ok ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (ok)
                    out.write(png);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            PreviewsManager.NetManager previews = new PreviewsManager.NetManager(new Common.Data.Size(160, 90), 0);
            previews.load();

            // asked again each time, as a list asks on each redraw, until the picture comes
            Bitmap[] shown = new Bitmap[1];
            assertTrue(AppHarness.waitFor(() -> (shown[0] = previews.captureUrlImage(url, null, null)) != null, 5000));
            // Exactly two requests are expected, the 503 and one good fetch, however often
            // captureUrlImage was asked in between.
            assertEquals(2, requests.get());
            assertPreviewOfPicture(shown[0]);
            assertTrue(notices.stream().anyMatch(n -> url.equals(n.getStringExtra("url"))));
        } finally {
            // This runs even when an assertion fails, and a delay of 0 frees the port at once.
            server.stop(0);
        }
    }
}
