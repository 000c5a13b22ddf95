/*
 * Runs a media service that mirrors the current VimeoSession into a MediaSession and a transport
 * notification, and passes button, headset and notification commands back to that session as
 * control strings. The session and service are linked through current.service. onStartCommand sets
 * it, and send forwards commands only while it still points at this instance. update reads the
 * session's state, title, position and duration. It holds a partial wake lock during hidden
 * playback, throttles minor refreshes and enters the foreground on its first important call.
 * release, close and onDestroy undo the lock, the foreground state and the link.
 */
package com.calrelio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

public final class VimeoSessionService extends Service {
    private static final String CHANNEL = "calrelio.playback";
    private static final int ID = 211;
    /**
     * Asks the session to pause when audio is about to move to the speaker, as when headphones are
     * unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) send("pause");
        }
    };
    private MediaSession session;
    private PowerManager.WakeLock lock;
    /**
     * Set by the first important update that calls startForeground, and cleared by release.
     */
    private boolean foreground;
    /**
     * lastUpdate and renewAt are elapsedRealtime milliseconds. lastTitle and lastState hold what
     * was last published, so update can spot changes.
     */
    private long lastUpdate;
    private long renewAt;
    private String lastTitle = "";
    private int lastState;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(CHANNEL, "재생목록",
            NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        lock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "calrelio:vimeo");
        // Not reference counted, so one release drops the lock however many times update renewed
        // it.
        lock.setReferenceCounted(false);
        session = new MediaSession(this, "calrelio-vimeo");
        session.setSessionActivity(open());
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { send("play"); }
            @Override public void onPause() { send("pause"); }
            @Override public void onSkipToNext() { send("next"); }
            @Override public void onSkipToPrevious() { send("previous"); }
            @Override public void onStop() { send("stop"); }
        });
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 the receiver is registered as not exported, so only system broadcasts reach
        // it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter,
            Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, filter);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // With no intent the action is "", which matches none of the named commands below.
        String action = intent == null ? "" : intent.getAction();
        VimeoSession current = VimeoSession.current();
        // Only a "start" for a session that asks to keep the web view active links this service
        // and publishes state.
        if ("start".equals(action) && current != null && current.keepWebActive()) {
            current.service = this;
            update(current);
        } else if (current == null || current.service != this) {
            // A "start" that cannot link still enters and then leaves the foreground before
            // stopping. A RuntimeException from that pair is ignored, so stopSelfResult always
            // runs.
            if ("start".equals(action)) try {
                startForeground(ID, notification("calrelio", false));
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (RuntimeException ignored) {}
            // stopSelfResult stops the service only if id is the latest start request.
            stopSelfResult(id);
        } else if ("pause".equals(action) || "play".equals(action)
            || "previous".equals(action) || "next".equals(action)
            || "stop".equals(action)) send(action);
        // The system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    void update(VimeoSession current) {
        long now = SystemClock.elapsedRealtime();
        boolean playing = current.state == PlaybackState.STATE_PLAYING;
        boolean retained = current.hidden() && (playing || current.state == PlaybackState.STATE_BUFFERING);
        if (retained) {
            // The lock is acquired for 30 s and renewed at most every 5 s. For example, acquired
            // at t=10000 it gives renewAt=15000. Calls before then skip it, and a call at 15000
            // extends the hold to 45000. If updates stop, the lock lapses 30 s later.
            if (!lock.isHeld() || now >= renewAt) {
                lock.acquire(30000L);
                renewAt = now + 5000L;
            }
        } else if (lock.isHeld()) lock.release();
        String title = current.title.isEmpty() ? "calrelio" : current.title;
        // An update is important on the first call before foreground, or when the title or state
        // changes.
        boolean important = !foreground || !lastTitle.equals(title)
            || lastState != current.state;
        // Position-only updates are limited to one per 3 s. With lastUpdate=0, a call at 2500
        // returns here and one at 3000 goes through.
        if (!important && now - lastUpdate < 3000) return;
        lastTitle = title;
        lastState = current.state;
        lastUpdate = now;
        // If publishing throws any RuntimeException, the session is reset.
        try {
            if (important) session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "calrelio")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, current.duration).build());
            // Speed is 1 only while playing, so the reported position stays still when paused or
            // buffering.
            session.setPlaybackState(new PlaybackState.Builder().setActions(
                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS).setState(current.state,
                current.position, playing ? 1f : 0f).build());
            if (!important) return;
            // Any state other than paused, buffering included, shows a pause button and makes the
            // notification ongoing.
            Notification item = notification(title, current.state != PlaybackState.STATE_PAUSED);
            if (!foreground) {
                startForeground(ID, item);
                foreground = true;
                session.setActive(true);
            } else getSystemService(NotificationManager.class).notify(ID, item);
        } catch (RuntimeException detached) { current.reset(); }
    }

    private PendingIntent open() {
        // Brings MainActivity to the front, reusing an existing instance rather than stacking a
        // new one.
        return PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent command(String name) {
        // All commands share request code ID, but their different actions keep the PendingIntents
        // distinct.
        return PendingIntent.getService(this, ID, new Intent(this, VimeoSessionService.class)
            .setAction(name), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Compact view indexes 0, 1 and 2 are previous, play/pause and next. Because a paused
     * notification is not ongoing, the user can dismiss it, which sends "stop" through the delete
     * intent.
     */
    private Notification notification(String title, boolean playing) {
        return new Notification.Builder(this, CHANNEL)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2))
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
            .setContentText("calrelio").setContentIntent(open())
            .setOnlyAlertOnce(true).setShowWhen(false).setOngoing(playing)
            .setDeleteIntent(command("stop")).setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(android.R.drawable.ic_media_previous, "이전 곡", command("previous"))
            .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "일시정지" : "재생", command(playing ? "pause" : "play"))
            .addAction(android.R.drawable.ic_media_next, "다음 곡", command("next"))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "정지", command("stop")).build();
    }

    /**
     * Leaves the service running. Only close and onDestroy stop or tear it down.
     */
    private void release() {
        if (lock.isHeld()) lock.release();
        session.setActive(false);
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    void close() {
        release();
        stopSelf();
    }

    /**
     * Removing the app's task stops playback and then the service.
     */
    @Override public void onTaskRemoved(Intent intent) {
        send("stop");
        close();
    }

    @Override public void onDestroy() {
        VimeoSession current = VimeoSession.current();
        // The session is unlinked and reset only if it is still linked to this instance.
        if (current != null && current.service == this) {
            current.service = null;
            current.reset();
        }
        release();
        session.release();
        unregisterReceiver(noisy);
        super.onDestroy();
    }

    /**
     * Commands are dropped when there is no session or it is linked to another service instance.
     */
    private void send(String name) {
        VimeoSession current = VimeoSession.current();
        if (current != null && current.service == this) current.control(name);
    }
}
