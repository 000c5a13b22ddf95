/*
 * Tracks Vimeo playback reported by page messages prefixed "sl-vimeo:" and keeps a foreground
 * service in step with it. handle parses the JSON payload and treats "playing" as real only when
 * consecutive samples show the position advancing at a plausible rate. At that point the instance
 * becomes the single current session, held in a static weak reference, and VimeoSessionService is
 * started. Each state change sets a deadline and schedules a watchdog on the main looper. When the
 * deadline passes, expire pauses playback if the activity is hidden and calls reset, which clears
 * the session and closes the service. onResume and onPause update visibility and rerun expire.
 */
package com.calrelio.mobile;

import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

final class VimeoSession {
    private static final String PREFIX = "sl-vimeo:";
    /**
     * Timeouts in milliseconds: 9 s for playing, 20 s for waiting or ended, and 3 min for paused.
     */
    private static final long STALL = 9_000;
    private static final long NEXT = 20_000;
    private static final long PAUSED = 180_000;
    /**
     * The weak reference lets a session be collected without clearing it here. At most one session
     * is current at a time.
     */
    private static WeakReference<VimeoSession> current = new WeakReference<>(null);
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable watchdog = this::expire;
    private boolean visible;
    private long sample = -1, sampledAt, deadline;
    private String sampledTitle = "";
    int state = PlaybackState.STATE_STOPPED;
    long position, duration;
    String title = "";
    VimeoSessionService service;

    static VimeoSession current() { return current.get(); }

    VimeoSession(MainActivity activity) {
        this.activity = activity;
    }

    void onResume() {
        visible = true;
        expire();
        refresh();
    }

    void onPause() {
        visible = false;
        expire();
        refresh();
    }

    boolean keepWebActive() {
        return current() == this && deadline > SystemClock.elapsedRealtime();
    }

    boolean hidden() { return !visible; }

    boolean handle(String value) {
        if (value == null || !value.startsWith(PREFIX)) return false;
        // An oversized message ends the session and is still reported as handled.
        if (value.length() > 4096) { reset(); return true; }
        try {
            JSONObject data = new JSONObject(value.substring(PREFIX.length()));
            // getString throws JSONException when "state" is missing, which leads to reset in the
            // catch below.
            String next = data.getString("state");
            if ("stop".equals(next)) { reset(); return true; }
            long now = SystemClock.elapsedRealtime();
            long nextPosition = Math.max(0, data.optLong("position", 0));
            String nextTitle = data.optString("title", "").trim();
            if (nextTitle.length() > 120) nextTitle = nextTitle.substring(0, 120);
            if ("playing".equals(next)) {
                // Playback only counts once the position advances at a plausible rate.
                boolean advancing = sample >= 0 && sampledTitle.equals(nextTitle)
                        && nextPosition > sample && now - sampledAt <= STALL
                        && nextPosition - sample <= (now - sampledAt) * 2 + 1500;
                // The timestamp moves only when position or title changes, so a repeated identical
                // position ages toward STALL.
                if (sample != nextPosition || !sampledTitle.equals(nextTitle)) sampledAt = now;
                sample = nextPosition;
                sampledTitle = nextTitle;
                if (!advancing) return true;
                if (current() != this) {
                    if (!visible || activity.isFinishing() || activity.isDestroyed()) return true;
                    // Starting playback here ends any other session first, keeping a single
                    // current one.
                    if (current() != null) current().reset();
                    current = new WeakReference<>(this);
                    try {
                        activity.startForegroundService(new Intent(activity,
                                VimeoSessionService.class).setAction("start"));
                    } catch (RuntimeException error) { reset(); return true; }
                }
                position = nextPosition;
                duration = Math.max(0, data.optLong("duration", 0));
                title = nextTitle;
                transition(PlaybackState.STATE_PLAYING, STALL);
            } else {
                // Any non-playing message clears the baseline, so resumed playback must prove
                // itself again over two samples.
                sample = -1;
                if (current() != this) return true;
                if ("paused".equals(next)) {
                    // A missing position keeps the last known value.
                    position = data.optLong("position", position);
                    transition(PlaybackState.STATE_PAUSED, PAUSED);
                } else if ("waiting".equals(next) || "ended".equals(next)) {
                    transition(PlaybackState.STATE_BUFFERING, NEXT);
                } else {
                    reset();
                }
            }
        } catch (JSONException error) {
            reset();
        }
        return true;
    }

    private void transition(int next, long timeout) {
        // Repeating the same non-playing state keeps the original deadline. Each playing message
        // renews its 9-second deadline, so playing reports must keep arriving.
        if (state == next && next != PlaybackState.STATE_PLAYING) return;
        state = next;
        deadline = SystemClock.elapsedRealtime() + timeout;
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, timeout);
        refresh();
    }

    private void refresh() {
        if (service != null && current() == this) service.update(this);
    }

    private void expire() {
        if (current() != this) return;
        long remaining = deadline - SystemClock.elapsedRealtime();
        handler.removeCallbacks(watchdog);
        // A watchdog run early, or a call from onResume or onPause, reschedules for the remaining
        // time instead of expiring.
        if (remaining > 0) {
            handler.postDelayed(watchdog, remaining);
        } else {
            // A pause command is sent only when the page is hidden and not already paused.
            if (!visible && state != PlaybackState.STATE_PAUSED) control("pause");
            reset();
        }
    }

    void control(String command) {
        if (current() != this) return;
        if (!activity.isDestroyed() && !activity.isFinishing()) activity.runVimeoControl(command);
        if ("stop".equals(command)) reset();
    }

    void reset() {
        sample = -1;
        deadline = 0;
        state = PlaybackState.STATE_STOPPED;
        handler.removeCallbacks(watchdog);
        // The reference is cleared only when this instance is current, so resetting a stale
        // session leaves another one in place.
        if (current() == this) current.clear();
        if (service != null) { service.close(); service = null; }
    }
}
