package com.calrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as a user and the host (the page, the system) would; the tests share it. */
class Screen {
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ViewGroup frame;

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return attach(controller.get());
    }

    MainActivity attach(MainActivity started) {
        activity = started;
        frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return activity;
    }

    <T extends View> T child(Class<T> type) {
        for (int i = 0; i < frame.getChildCount(); i++)
            if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
        return null;
    }

    WebView browser() { return child(WebView.class); }
    LinearLayout cover() { return child(LinearLayout.class); }
    String coverText(int index) { return ((TextView) cover().getChildAt(index)).getText().toString(); }

    /** The host's part: the page at url finishes loading and its scripts answer. */
    void finishPage(String url) {
        WebView web = browser();
        if (!url.equals(web.getUrl())) web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        answer(null);
    }

    /** The host's part: the page answers the last script the app evaluated. */
    void answer(String value) {
        shadowOf(browser()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits up to five seconds for worker threads, running what they post to the main looper. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    MainActivity open(String url) {
        launch(LAUNCHER);
        finishPage(url);
        return activity;
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    boolean tap(String url) {
        boolean handled = shadowOf(browser()).getWebViewClient()
                .shouldOverrideUrlLoading(browser(), request(url, true, true));
        idle();
        return handled;
    }

    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
