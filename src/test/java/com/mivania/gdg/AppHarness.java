package com.mivania.gdg;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.mediaclassicbase.MediaClassicActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the tests: launching the launcher activity, creating
 * the services the app started, running the main looper while background work finishes, and the
 * backend stand-in (stubs/server) served on 127.0.0.1:8765.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /** Serves stubs/server as static files on 127.0.0.1:8765, as the manifest's URLs expect. */
    public static HttpServer serve() throws Exception {
        final File root = new File("stubs/server").getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(200, head ? -1 : data.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Launches the manifest's launcher activity (the Application is already created) and waits for the catalogue. */
    public static MediaClassicActivity launch() {
        MediaClassicActivity activity = Robolectric.buildActivity(MediaClassicActivity.class).setup().get();
        startServices();
        waitFor(() -> !texts(activity).isEmpty() && gridCount(activity) > 0, 10000);
        return activity;
    }

    /** Creates every service the app asked to start, as Android would. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, letting background threads post back, until cond holds or the time is up. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return cond.getAsBoolean();
    }

    public static int gridCount(MediaClassicActivity activity) {
        android.widget.GridView grid = activity.findViewById(com.mivania.mediaclassicbase.R.id.itemsGridView);
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /** The texts of the visible TextViews under the activity's window, in layout order. */
    public static List<String> texts(MediaClassicActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
