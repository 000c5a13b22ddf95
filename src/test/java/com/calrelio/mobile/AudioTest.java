package com.calrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends Screen {
    /** The host's part: a document provider holding the files a user picks. */
    public static final class Picked extends ContentProvider {
        public boolean onCreate() { return true; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("picked", ".mp3");
                Files.write(file.toPath(), new byte[] {1, 2, 3});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) { throw new IllegalStateException(e); }
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "audio/mpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    WebMessagePort page;
    final List<String> tokens = new ArrayList<>();

    @Before public void device() {
        Robolectric.setupContentProvider(Picked.class, "picked.docs");
        // The host's part: the device decodes each file as three minutes of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Opens the home page, whose script takes the app's port, and picks count files through it. */
    void openAndPick(int count) {
        open(Links.HOME);
        page = shadowOf(browser()).getCreatedPorts().get(0)[1];
        shadowOf(browser()).getWebChromeClient().onShowFileChooser(browser(), value -> {},
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "audio/*"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://picked.docs/0"));
        for (int i = 1; i < count; i++) clip.addItem(new ClipData.Item(Uri.parse("content://picked.docs/" + i)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(shadowOf(browser()).getLastEvaluatedJavascript());
        while (m.find()) tokens.add(m.group(1));
        answer(null);
    }

    void post(String message) { page.postMessage(new WebMessage(message)); idle(); }

    String snapshot(int selected, String repeat, String... trackTokens) {
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < trackTokens.length; i++)
            tracks.append(i == 0 ? "" : ",").append("{\"token\":\"").append(trackTokens[i])
                    .append("\",\"id\":\"t").append(i).append("\",\"title\":\"Song ").append(i).append("\"}");
        return "{\"playing\":true,\"enabled\":true,\"tracks\":[" + tracks + "],\"selected\":" + selected
                + ",\"repeat\":\"" + repeat + "\",\"position\":1000}";
    }

    Intent nextService() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }

    static List<String> actions(Notification note) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : note.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test public void backgroundAudioPlaysThePageQueueAndHandsItBack() {
        openAndPick(2);
        post(snapshot(1, "all", tokens.get(0), tokens.get(1)));
        controller.pause().stop();
        assertEquals("window.slAudio?.yieldPlayer()", shadowOf(browser()).getLastEvaluatedJavascript());
        Intent start = nextService();
        assertEquals("start", start.getAction());
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        await(() -> AudioService.state().playing && shadowOf(service.get()).getLastForegroundNotification() != null
                && actions(shadowOf(service.get()).getLastForegroundNotification()).contains("일시정지"));
        assertEquals(210, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(List.of("이전 곡", "일시정지", "다음 곡"), actions(shadowOf(service.get()).getLastForegroundNotification()));
        service.get().onStartCommand(new Intent("next"), 0, 2);
        assertEquals(0, AudioService.state().index);
        service.get().onStartCommand(new Intent("pause"), 0, 3);
        await(() -> !AudioService.state().playing);
        controller.start().resume();
        assertTrue(shadowOf(browser()).getLastEvaluatedJavascript(),
                shadowOf(browser()).getLastEvaluatedJavascript().startsWith("window.slAudio?.restore(\"t0\",0,false,false,false)"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void onlyAFreshPlayingSnapshotOfRegisteredFilesIsHandedOver() {
        openAndPick(2);
        post(snapshot(0, "all", tokens.get(0), tokens.get(1)));
        post("{\"playing\":false,\"enabled\":true}");
        controller.pause();
        assertNull(nextService());
        controller.resume();
        post(snapshot(0, "all", tokens.get(0), tokens.get(1)));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause();
        assertNull(nextService());
        controller.resume();
        post(snapshot(1, "all", tokens.get(0), "unknown"));
        controller.pause();
        assertNull(nextService());
        controller.resume();
        post(snapshot(2, "all", "unknown", tokens.get(0), tokens.get(1)));
        controller.pause();
        assertEquals("start", nextService().getAction());
        assertEquals(1, AudioService.state().index);
    }

    @Test public void queueOrderFollowsRepeatModes() {
        Random random = new Random(1);
        assertEquals(-1, QueueOrder.target(3, 3, 1, false, "all", random));
        assertEquals(-1, QueueOrder.target(0, 3, 2, false, "all", random));
        assertEquals(1, QueueOrder.target(1, 3, 1, true, "one", random));
        assertEquals(2, QueueOrder.target(1, 3, 1, false, "one", random));
        assertEquals(0, QueueOrder.target(0, 1, 1, true, "shuffle", random));
        for (int i = 0; i < 20; i++) assertTrue(QueueOrder.target(1, 3, 1, false, "shuffle", random) != 1);
        assertEquals(2, QueueOrder.target(0, 3, -1, false, "all", random));
        assertEquals(-1, QueueOrder.target(2, 3, 1, true, "sequential", random));
    }

    /** The page reports Vimeo playback; two advancing samples count as playing. */
    void vimeoPlays() {
        post("sl-vimeo:{\"state\":\"playing\",\"position\":1000,\"duration\":60000,\"title\":\"Talk\"}");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        post("sl-vimeo:{\"state\":\"playing\",\"position\":2000,\"duration\":60000,\"title\":\"Talk\"}");
    }

    @Test public void vimeoKeepsPlayingInTheBackgroundWithNotificationControls() {
        openAndPick(0);
        vimeoPlays();
        Intent start = nextService();
        assertEquals(VimeoSessionService.class.getName(), start.getComponent().getClassName());
        controller.pause();
        assertFalse(shadowOf(browser()).wasOnPauseCalled());
        ServiceController<VimeoSessionService> service =
                Robolectric.buildService(VimeoSessionService.class, start).create().startCommand(0, 1);
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Talk", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("이전 곡", "일시정지", "다음 곡", "정지"), actions(note));
        service.get().onStartCommand(new Intent("pause"), 0, 2);
        assertEquals("window.slVimeo?.control(\"pause\")", shadowOf(browser()).getLastEvaluatedJavascript());
        post("sl-vimeo:{\"state\":\"stop\"}");
        post("sl-vimeo-closed");
        assertNull(VimeoSession.current());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void vimeoMessagesAreParsedStrictly() {
        openAndPick(0);
        post("sl-vimeo:{\"state\":\"playing\",\"position\":1000}");
        post("sl-vimeo:{\"state\":\"playing\",\"position\":9000}");
        assertNull(VimeoSession.current());
        vimeoPlays();
        VimeoSession session = VimeoSession.current();
        post("sl-vimeo:{\"state\":\"paused\"}");
        assertEquals(android.media.session.PlaybackState.STATE_PAUSED, session.state);
        assertEquals(2000, session.position);
        post("sl-vimeo:{\"state\":\"waiting\"}");
        assertEquals(android.media.session.PlaybackState.STATE_BUFFERING, session.state);
        post("sl-vimeo:{\"position\":1}");
        assertNull(VimeoSession.current());
        vimeoPlays();
        post("sl-vimeo:{\"state\":\"seeking\"}");
        assertNull(VimeoSession.current());
        vimeoPlays();
        post("sl-vimeo:" + "x".repeat(4100));
        assertNull(VimeoSession.current());
        vimeoPlays();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(VimeoSession.current());
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void vimeoCheckAsksThenShowsTheOfficialPageThenRetries() {
        open(Links.HOME);
        assertTrue(tap("saranglink-app://vimeo-check/123/ab12"));
        AlertDialog consent = dialog();
        assertEquals("Vimeo 열기", consent.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(consent, AlertDialog.BUTTON_POSITIVE);
        Dialog official = ShadowDialog.getLatestDialog();
        View panel = official.findViewById(android.R.id.content);
        WebView viewer = find(panel, WebView.class, null);
        assertEquals("https://vimeo.com/123/ab12", viewer.getUrl());
        Button agree = find(panel, Button.class, "동의하고 돌아가 재시도");
        assertFalse(agree.isEnabled());
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, viewer.getUrl());
        agree.performClick();
        assertFalse(official.isShowing());
        assertEquals("window.slVimeo?.retry('123')", shadowOf(browser()).getLastEvaluatedJavascript());
        answer("true");
        tap("saranglink-app://vimeo-check/12a");
        assertTrue(ShadowDialog.getLatestDialog() == official);
    }

    @Test public void vimeoFrameErrorsAreReportedToThePage() {
        open(Links.HOME);
        shadowOf(browser()).getWebViewClient().onReceivedHttpError(browser(),
                request("https://player.vimeo.com/video/123?h=ab", false, false),
                new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", Map.of(), null));
        assertEquals("window.slVimeo?.http('123',403)", shadowOf(browser()).getLastEvaluatedJavascript());
    }
}
