/*
 * Runs an app-wide auto-stop countdown for AudioPlayer. The singleton starts a Timer that fires
 * every 500 ms and posts onTickCount to the main looper, so the countdown and the stop call run on
 * the main thread. setAutoStop arms the countdown in milliseconds, and -1 disarms it.
 */
package com.mivania.mediaclassicbase;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class GlobalTask {
    private Timer m_tickCountTimer = null;
    /**
     * Reference time for the countdown; it moves forward only once at least 1000 ms have elapsed.
     */
    private long m_lastTickCountTriggeredTime = 0;
    /**
     * Milliseconds left until playback stops; -1 means no auto-stop is set.
     */
    private long m_autoStopRemainTime = -1;

    private static GlobalTask m_instance = null;
    private GlobalTask() {
        m_tickCountTimer = new Timer();
        m_lastTickCountTriggeredTime = SystemClock.elapsedRealtime();
        // Zero initial delay and a fixed 500 ms period, so roughly every second tick reaches the
        // 1000 ms threshold.
        m_tickCountTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onTickCount();
                    }
                });
            }
        }, 0, 500);
    }

    private void onTickCount() {
        long current_time = SystemClock.elapsedRealtime();
        // Example: with 3000 ms armed, the tick at 500 ms does nothing and the tick at 1000 ms
        // subtracts 1000, leaving 2000. The tick at about 3000 ms brings it to 0, which stops
        // playback.
        long elapsedTime = current_time - m_lastTickCountTriggeredTime;
        // count down only when the reference time is reset below, so no interval is subtracted twice
        if (elapsedTime >= 1000 && m_autoStopRemainTime >= 0) {
            m_autoStopRemainTime -= elapsedTime;
            // Setting the value back to -1 disarms the countdown, so stop is called only once per
            // arming.
            if (m_autoStopRemainTime <= 0) {
                AudioPlayer.getInstance().stop();
                m_autoStopRemainTime = -1;
            }
        }

        if (elapsedTime >= 1000)
            m_lastTickCountTriggeredTime = SystemClock.elapsedRealtime();
    }

    /**
     * Any value of 0 or more arms the countdown, and 0 stops playback on the next counted tick; a
     * negative value disables it.
     */
    public void setAutoStop(long remain_ms) {
        m_autoStopRemainTime = remain_ms;
    }

    public long getAutoStopRemainTime() {
        return m_autoStopRemainTime;
    }

    public static GlobalTask getInstance() {
        if (m_instance == null)
            m_instance = new GlobalTask();

        return m_instance;
    }
}
