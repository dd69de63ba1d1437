package com.mivania.gdg;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.mediaclassicbase.MediaClassicActivity;
import com.mivania.residemenu.ResideMenu;
import com.sun.net.httpserver.HttpServer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;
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

    /**
     * Ends the "process": Robolectric keeps one class loader across tests, so the app's singletons
     * would outlive their Application. Ends the last launched activity and the services, nulls every static field
     * that holds its own class's instance and sets the activity's first-start flag again, so the
     * next test's Application starts afresh as a new process would. Call it from each test class's
     * @After.
     */
    public static void endProcess() throws Exception {
        // the last launched activity ends with its process (its receivers and its screens' timers too)
        if (s_controller != null) {
            // The fall-through is deliberate: each case runs the remaining lifecycle steps, e.g.
            // RESUMED runs pause, stop and destroy. Any other stage only drops the controller.
            switch (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(s_controller.get())) {
                case RESUMED:
                    s_controller.pause();
                case PAUSED:
                    s_controller.stop();
                case STOPPED:
                    s_controller.destroy();
                default:
                    s_controller = null;
            }
        }
        // and so do its services (playback stops with them)
        for (ServiceController<? extends Service> service : s_services)
            service.destroy();
        s_services.clear();
        // A new process would load this static as true again.
        Field firstStart = MediaClassicActivity.class.getDeclaredField("is_first_start");
        firstStart.setAccessible(true);
        firstStart.setBoolean(null, true);
        // From classes/com/mivania/gdg/MainApplication.class, four getParent calls go up through
        // gdg, mivania and com to the classes root.
        Path classes = Paths.get(AppHarness.class.getResource("/com/mivania/gdg/MainApplication.class").toURI()).getParent().getParent().getParent().getParent();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path f : files) {
            // com/mivania/X.class becomes com.mivania.X. Nested classes keep their $ name, which
            // Class.forName accepts.
            String name = classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            // Only the app's and the SDK's classes are reset; library singletons are left alone.
            if (!(name.startsWith("com.mivania.") || name.startsWith("com.brarefen.")))
                continue;
            Class<?> cls;
            try {
                // initialize=false, so walking the classes runs no static initialisers. Classes
                // that fail to load are skipped.
                cls = Class.forName(name, false, AppHarness.class.getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only non-final statics of the class's own type, the singleton holders, are
                // nulled. Finals, enum constants and statics of other types keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isEnumConstant() && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Serves stubs/server as static files on 127.0.0.1:8765, as the manifest's URLs expect. */
    public static HttpServer serve() throws Exception {
        final File root = new File("stubs/server").getAbsoluteFile();
        // A fixed port, so only one such server can run at a time. Callers stop it after their
        // tests.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under root, e.g. /a/b.json maps to
            // stubs/server/a/b.json.
            File f = new File(root, exchange.getRequestURI().getPath());
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                boolean head = exchange.getRequestMethod().equals("HEAD");
                // HEAD gets the status with no body (-1), so a client can check a file exists
                // without fetching it.
                exchange.sendResponseHeaders(200, head ? -1 : data.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
            }
            // Closing here also ends the 404 and HEAD exchanges, which wrote no body stream.
            exchange.close();
        });
        server.start();
        return server;
    }

    private static ActivityController<MediaClassicActivity> s_controller;
    private static final List<ServiceController<? extends Service>> s_services = new ArrayList<>();

    /** Launches the manifest's launcher activity (the Application is already created) and waits for the catalogue. */
    public static MediaClassicActivity launch() {
        s_controller = Robolectric.buildActivity(MediaClassicActivity.class).setup();
        MediaClassicActivity activity = s_controller.get();
        // Robolectric only records the services that launching started; they are created here.
        startServices();
        // The wait's result is ignored: the activity is returned even if the catalogue never
        // showed.
        waitFor(() -> !texts(activity).isEmpty() && gridCount(activity) > 0, 10000);
        return activity;
    }

    /**
     * A restart: the system stops and destroys the last launched activity (it saves its state on
     * stop), the process ends, and a new one creates the Application and launches the app again.
     * The background loads that onCreate starts get going only once it has returned, as on a device
     * whose storage is slower than its main thread.
     */
    public static MediaClassicActivity restart() throws Exception {
        s_controller.pause().stop().destroy();
        endProcess();
        List<Runnable> started = new ArrayList<>();
        // AsyncTasks executed during onCreate are collected instead of run. The default executor
        // is restored before they are released after onCreate returns.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        RuntimeEnvironment.getApplication().onCreate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        started.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return launch();
    }

    /** Creates every service the app asked to start, as Android would. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each started service is taken from the queue once. Services started while others are
        // created are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // An unknown service class fails the test at once.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                s_services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 0));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, letting background threads post back, until cond holds or the time is up. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the clock 20 ms per round, so delayed posts fire. The sleep gives
            // real background threads time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check at the deadline.
        return cond.getAsBoolean();
    }

    public static int gridCount(MediaClassicActivity activity) {
        android.widget.GridView grid = activity.findViewById(com.mivania.mediaclassicbase.R.id.itemsGridView);
        // 0 while the grid is not inflated or has no adapter yet.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /** The side menu that the activity wrapped its content in. */
    public static ResideMenu resideMenu(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The side menu is looked for only among the decor view's direct children.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof ResideMenu)
                return (ResideMenu) decor.getChildAt(i);
        throw new AssertionError("no side menu");
    }

    /** Taps a view as a finger would: down and up at its centre, through its window's root view. */
    public static void tap(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // The centre in window coordinates: a view at (100, 200) sized 80x40 gives (140, 220).
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair reads as a tap.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible TextView (a Button too) under root showing exactly this text, or null. */
    public static TextView viewWithText(View root, String text) {
        // Hidden subtrees are skipped. The search is depth-first and returns the first match.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the view showing this text in the activity's window, after letting a pending layout run. */
    public static void tapText(Activity activity, String text) {
        // Waits up to 3 s for the text. If it never shows, the error lists what the screen does
        // show.
        waitFor(() -> viewWithText(screen(activity), text) != null, 3000);
        TextView v = viewWithText(screen(activity), text);
        if (v == null)
            throw new AssertionError("no view shows " + text + " in " + texts(activity));
        tap(v);
    }

    /** What the person sees: the top screen of the activity's fragment stack, else its whole window. */
    public static View screen(Activity activity) {
        ViewGroup container = activity.findViewById(com.mivania.mediaclassicbase.R.id.fragment_container);
        // The last child is the top fragment's view.
        if (container != null && container.getChildCount() > 0)
            return container.getChildAt(container.getChildCount() - 1);
        return activity.getWindow().getDecorView();
    }

    /** The texts of the visible TextViews on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(screen(activity), out);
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
