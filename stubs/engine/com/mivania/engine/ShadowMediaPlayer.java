/*
 * Stand-in for the player part of the native engine libsMedia (the player_* natives of
 * com.mivania.smedia.MediaPlayer), which is not rebuilt: a plain clock-driven player.
 * Open checks the file or URL off the calling thread; the duration is the byte length at
 * 128 kbit/s (16000 bytes a second); the position follows android.os.SystemClock; messages go
 * back through MediaPlayer.onMessage as the native side sends them; a subtitle file loads while
 * playing. Every other native of smedia stays on Robolectric's no-op stand-in.
 */
package com.mivania.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivania.smedia.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowMediaPlayer {
    private static final double BYTES_PER_SECOND = 16000.0;

    private static final AtomicLong m_nextHandle = new AtomicLong();
    private static final Map<Long, Player> m_players = new ConcurrentHashMap<Long, Player>();

    private static class Player {
        final MediaPlayer player;
        boolean connecting = false;
        boolean open = false;
        boolean playing = false;
        boolean paused = false;
        boolean completed = false;
        double duration = 0;
        double position = 0;   // seconds, at 'since'
        long since = 0;        // SystemClock.uptimeMillis() of the last start/resume/seek
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable endCheck = new Runnable() {
            @Override
            public void run() {
                checkEnd(Player.this);
            }
        };

        Player(MediaPlayer mp) {
            player = mp;
        }
    }

    private static void send(MediaPlayer mp, int type, int status) {
        MediaPlayer.Message msg = new MediaPlayer.Message(type);
        msg.status = status;
        mp.onMessage(msg);
    }

    private static double position(Player p) {
        double pos = p.position;
        if (p.playing && !p.paused) {
            pos += (SystemClock.uptimeMillis() - p.since) / 1000.0;
        }
        return p.duration > 0 ? Math.min(pos, p.duration) : pos;
    }

    // Runs on the main looper when the end is due, so COMPLETED comes while the looper idles.
    private static void scheduleEnd(Player p) {
        p.handler.removeCallbacks(p.endCheck);
        if (p.duration > 0 && p.playing && !p.paused && !p.completed) {
            long left = (long) Math.ceil((p.duration - position(p)) * 1000);
            p.handler.postDelayed(p.endCheck, Math.max(left, 0));
        }
    }

    private static void checkEnd(Player p) {
        if (!p.playing || p.paused || p.completed) {
            return;
        }
        if (position(p) >= p.duration) {
            p.completed = true;
            send(p.player, MediaPlayer.Message.PLAYER_COMPLETED, MediaPlayer.Message.PLAYER_STATUS_OK);
        } else {
            scheduleEnd(p);
        }
    }

    // Non-ASCII characters and spaces are percent-encoded as UTF-8; '%' escapes already there stay.
    private static String encode(String uri) {
        StringBuilder sb = new StringBuilder();
        for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
            if (b < 0 || b == ' ') {
                sb.append(String.format("%%%02X", b & 0xff));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the length in bytes (0 when unknown), or -1 when the uri cannot be opened.
     */
    private static long probe(String uri, int timeout) {
        try {
            if (uri.indexOf("://") < 0) {
                File file = new File(uri);
                return (file.isFile() && file.canRead()) ? file.length() : -1;
            }
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(encode(uri)).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                try {
                    if (conn.getResponseCode() >= 400) {
                        return -1;
                    }
                    return Math.max(conn.getContentLengthLong(), 0);
                } finally {
                    conn.disconnect();
                }
            }
            URI u = new URI(encode(uri));
            if (u.getHost() == null || u.getPort() < 0) {
                return -1;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(u.getHost(), u.getPort()), timeout);
            } finally {
                socket.close();
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static long player_create(MediaPlayer player) {
        long handle = m_nextHandle.incrementAndGet();
        m_players.put(handle, new Player(player));
        return handle;
    }

    @Implementation
    protected static void player_destroy(long handle) {
        Player p = m_players.remove(handle);
        if (p != null) {
            p.handler.removeCallbacks(p.endCheck);
        }
    }

    @Implementation
    protected static boolean player_open(long handle, Dictionary args) {
        final Player p = m_players.get(handle);
        if (p == null) {
            return false;
        }
        final String uri = (String) args.get("uri");
        final Object timeout = args.get("timeout");
        synchronized (p) {
            p.connecting = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (p) {
                    if (!p.connecting) {
                        return;
                    }
                    send(p.player, MediaPlayer.Message.PLAYER_OPEN, MediaPlayer.Message.PLAYER_STATUS_OK);
                }
                long length = probe(uri, timeout instanceof Integer ? (Integer) timeout : 3000);
                synchronized (p) {
                    if (!p.connecting) {
                        return;
                    }
                    p.connecting = false;
                    p.open = length >= 0;
                    p.duration = Math.max(length, 0) / BYTES_PER_SECOND;
                    send(p.player, MediaPlayer.Message.PLAYER_OPEN_DONE,
                            p.open ? MediaPlayer.Message.PLAYER_STATUS_OK : MediaPlayer.Message.PLAYER_STATUS_ERR);
                }
            }
        }).start();
        return true;
    }

    @Implementation
    protected static void player_abort_connecting(long handle) {
        Player p = m_players.get(handle);
        if (p == null) {
            return;
        }
        synchronized (p) {
            if (p.connecting) {
                p.connecting = false;
                send(p.player, MediaPlayer.Message.PLAYER_OPEN_DONE, MediaPlayer.Message.PLAYER_STATUS_ERR);
            }
            // Cleared here as well, since close()/stop() wait for it on the thread that would
            // handle OPEN_DONE.
            ReflectionHelpers.setField(p.player, "m_isConnecting", false);
        }
    }

    @Implementation
    protected static void player_close(long handle) {
        Player p = m_players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.connecting = false;
                p.open = false;
            }
        }
    }

    @Implementation
    protected static boolean player_is_open(long handle) {
        Player p = m_players.get(handle);
        return p != null && p.open;
    }

    @Implementation
    protected static boolean player_start(long handle, Dictionary args) {
        Player p = m_players.get(handle);
        if (p == null || !p.open) {
            return false;
        }
        Object fact = args.get("fact");
        p.position = (fact instanceof Double ? (Double) fact : 0.0) * p.duration;
        p.since = SystemClock.uptimeMillis();
        p.playing = true;
        p.paused = false;
        p.completed = false;
        scheduleEnd(p);
        send(p.player, MediaPlayer.Message.PLAYER_START, MediaPlayer.Message.PLAYER_STATUS_OK);
        return true;
    }

    @Implementation
    protected static void player_stop(long handle) {
        Player p = m_players.get(handle);
        if (p != null) {
            p.position = position(p);
            p.playing = false;
            p.paused = false;
            p.handler.removeCallbacks(p.endCheck);
        }
    }

    @Implementation
    protected static boolean player_is_playing(long handle) {
        Player p = m_players.get(handle);
        return p != null && p.playing;
    }

    @Implementation
    protected static void player_pause(long handle, boolean is_pause) {
        Player p = m_players.get(handle);
        if (p == null || !p.playing) {
            return;
        }
        if (is_pause != p.paused) {
            p.position = position(p);
            p.since = SystemClock.uptimeMillis();
            p.paused = is_pause;
            scheduleEnd(p);
        }
        send(p.player, is_pause ? MediaPlayer.Message.PLAYER_PAUSED : MediaPlayer.Message.PLAYER_RESUME,
                MediaPlayer.Message.PLAYER_STATUS_OK);
    }

    @Implementation
    protected static boolean player_is_paused(long handle) {
        Player p = m_players.get(handle);
        return p != null && p.paused;
    }

    @Implementation
    protected static boolean player_seek(long handle, double fact) {
        Player p = m_players.get(handle);
        if (p == null || p.duration <= 0) {
            return false;
        }
        p.position = fact * p.duration;
        p.since = SystemClock.uptimeMillis();
        p.completed = false;
        scheduleEnd(p);
        send(p.player, MediaPlayer.Message.PLAYER_SEEKDONE, MediaPlayer.Message.PLAYER_STATUS_OK);
        return true;
    }

    @Implementation
    protected static boolean player_is_seekable(long handle) {
        Player p = m_players.get(handle);
        return p != null && p.duration > 0;
    }

    @Implementation
    protected static double player_playing_duration(long handle) {
        Player p = m_players.get(handle);
        return p == null ? 0 : position(p);
    }

    @Implementation
    protected static double player_duration(long handle) {
        Player p = m_players.get(handle);
        return p == null ? 0 : p.duration;
    }

    @Implementation
    protected static boolean player_load_subtitle(long handle, String path) {
        Player p = m_players.get(handle);
        return p != null && p.playing && new File(path).isFile();
    }

    // The whole rest of the media counts as buffered: time up to the end, size of what is left.
    @Implementation
    protected static double player_buffered_time(long handle) {
        Player p = m_players.get(handle);
        return p == null ? 0 : p.duration;
    }

    @Implementation
    protected static int player_buffered_size(long handle) {
        Player p = m_players.get(handle);
        return p == null ? 0 : (int) ((p.duration - position(p)) * BYTES_PER_SECOND);
    }
}
