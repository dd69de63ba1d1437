package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through smedia's own MediaPlayerService and MediaPlayer on the engine stand-in
 * (stubs/engine). The library needs no app, so a plain Application runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPlayerServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();

    private MediaPlayerService createService() {
        Common.getInstance().setContext(RuntimeEnvironment.getApplication());
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        service.setDelegate(new MediaPlayer.Delegate() {
            public void onOpen(FSInterface.FSIDirectoryItem fsi) { events.add("open"); }
            public void onOpenDone(FSInterface.FSIDirectoryItem fsi, boolean success) { events.add("openDone " + success); }
            public void onStart(FSInterface.FSIDirectoryItem fsi, boolean success) { events.add("start " + success); }
            public void onCompleted(FSInterface.FSIDirectoryItem fsi) { events.add("completed"); }
            public void onAbort(FSInterface.FSIDirectoryItem fsi) { events.add("abort"); }
            public void onBuffering(FSInterface.FSIDirectoryItem fsi, boolean start) { events.add("buffering"); }
            public void onPause(FSInterface.FSIDirectoryItem fsi) { events.add("pause"); }
            public void onResume(FSInterface.FSIDirectoryItem fsi) { events.add("resume"); }
            public void onSeekDone(FSInterface.FSIDirectoryItem fsi) { events.add("seekDone"); }
            public void onDrawSubtitle(String subtitle) {}
            public void onDrawOSDText(String osd) {}
        });
        return service;
    }

    // The open runs on threads of its own; the main looper delivers its messages.
    private void idleUntil(String event) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time. The sleep lets the open thread move
        // on, and idle() hands its posted messages to the delegate.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File tenSecondFile(String name) throws Exception {
        File file = tmp.newFile(name);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // 128 kbit/s is 16000 bytes a second, so 160000 / 16000 = 10 s, the length the engine
        // reports for this file.
        raf.setLength(160000); // 10 s at 128 kbit/s
        raf.close();
        return file;
    }

    @Test
    public void localFilePlaysPausesSeeksAndCompletes() throws Exception {
        // The name is not ASCII, so the path goes through untouched only if nothing along the way
        // is limited to ASCII.
        File file = tenSecondFile("第一回.mp3");
        MediaPlayerService service = createService();

        assertTrue(service.openAsync(new FSInterface.FSIDirectoryItem(file.getPath())));
        idleUntil("start true");
        assertEquals(10.0, service.duration(), 0.001);

        // idleFor moves the looper clock, which the position follows, so 2000 ms gives 2.0 s.
        idleFor(2000);
        assertEquals(2.0, service.playingDuration(), 0.01);

        service.pause(true);
        idleFor(3000);
        assertTrue(service.isPaused());
        // The 3 s spent paused must not add to the position.
        assertEquals(2.0, service.playingDuration(), 0.01);
        service.pause(false);
        idleFor(1000);
        // 2.0 s plus 1 s played after resuming gives 3.0 s.
        assertEquals(3.0, service.playingDuration(), 0.01);

        // The seek takes a fraction of the duration: 0.5 × 10 s = 5.0 s.
        assertTrue(service.seek(0.5));
        // A zero step runs only the messages already due, which is enough to deliver seekDone.
        idleFor(0);
        assertFalse(service.isSeeking());
        assertEquals(5.0, service.playingDuration(), 0.01);

        // 5.0 s plus 4.9 s is 9.9 s, just short of the end. The next 200 ms passes 10.0 s.
        idleFor(4900);
        assertFalse(events.contains("completed"));
        idleFor(200);
        // The order of events is checked exactly, and no buffering event may appear.
        assertEquals("[open, openDone true, start true, pause, resume, seekDone, completed]", events.toString());
    }

    @Test
    public void restartReloadsTheLoadedSubtitle() throws Exception {
        File file = tenSecondFile("第二回.mp3");
        String subtitle = tmp.newFile("第二回.srt").getPath();
        MediaPlayerService service = createService();

        service.openAsync(new FSInterface.FSIDirectoryItem(file.getPath()));
        idleUntil("start true");
        assertTrue(service.loadSubtitle(subtitle));
        // Cleared so that idleUntil waits for the restart's own start and not the first one.
        events.clear();
        service.restart();
        idleUntil("start true");
        assertEquals(subtitle, service.loadedSubtitlePath());
    }

    @Test
    public void unreadablePathEndsInOpenError() throws Exception {
        MediaPlayerService service = createService();

        // The file is never created, so the open must end in openDone false without any start.
        service.openAsync(new FSInterface.FSIDirectoryItem(new File(tmp.getRoot(), "missing.mp3").getPath()));
        idleUntil("openDone false");
        assertFalse(service.isOpen());
        assertFalse(service.isPlaying());
    }
}
