package com.calrelio.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VimeoCheck {
    private static final Pattern REQUEST = Pattern.compile(
            "saranglink-app://vimeo-check/([0-9]{1,20})(?:/([a-zA-Z0-9]{1,128}))?");
    private final MainActivity activity;
    private Dialog dialog;
    private WebView owner;
    private WebView official;
    private String page;
    /**
     * Incremented by every reset. Callbacks compare their captured token to it to detect a
     * superseded check.
     */
    private long generation;

    VimeoCheck(MainActivity activity) { this.activity = activity; }

    /**
     * Returns false only when the value is not a check URL. A matching URL from an untrusted page,
     * or one arriving while the activity is finishing, is still consumed and ignored.
     */
    boolean open(WebView source, String value) {
        if (value == null) return false;
        Matcher matcher = REQUEST.matcher(value);
        if (!matcher.matches()) return false;
        if (source == null || !Links.trusted(source.getUrl()) || activity.isFinishing() || activity.isDestroyed()) return true;
        reset();
        // The token is captured after reset has incremented the generation, so callbacks from any
        // earlier check are invalidated.
        long token = generation;
        owner = source;
        page = source.getUrl();
        final String number = matcher.group(1);
        final String hash = matcher.group(2);
        final String url = "https://vimeo.com/" + number + (hash == null ? "" : "/" + hash);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Vimeo에서 영상 확인")
                .setMessage("공식 Vimeo 페이지에서 해당 영상을 직접 확인해 주세요. Vimeo가 저장하는 자사 쿠키는 확인 창을 닫은 후에도 남을 수 있습니다.\n\n"
                        + "다음 화면에서 ‘동의하고 돌아가 재시도’를 누르면 현재 앱의 홈페이지에 삽입된 콘텐츠 전체에 제3자 쿠키를 임시로 허용합니다. "
                        + "Vimeo 외의 콘텐츠에도 적용되며, 재생기를 닫거나 페이지를 이동하면 다시 차단합니다. 취소하면 허용하지 않습니다.")
                .setPositiveButton("Vimeo 열기", (x, y) -> {
                    if (token != generation) return;
                    // The owning view may have navigated while the dialog was open. In that case
                    // the check is abandoned instead of opening Vimeo.
                    if (!samePage()) { reset(); return; }
                    showPage(token, number, url);
                })
                .setNegativeButton("취소", (x, y) -> { if (token == generation) reset(); })
                .setOnCancelListener((x) -> { if (token == generation) reset(); })
                .create();
        dialog.show();
        return true;
    }

    // The owning view must still show the trusted page the check was started from.
    private boolean samePage() {
        return owner != null && !activity.isFinishing() && !activity.isDestroyed()
                && Links.trusted(page) && page.equals(owner.getUrl());
    }

    private static boolean allowed(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            // The raw authority must equal vimeo.com exactly, so subdomains, an explicit port or
            // user info all fail.
            return "https".equalsIgnoreCase(uri.getScheme()) && "vimeo.com".equalsIgnoreCase(uri.getRawAuthority());
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private void showPage(long token, String number, String url) {
        final Dialog current = new Dialog(activity);
        current.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog = current;
        final WebView viewer = new WebView(activity);
        official = viewer;
        // The viewer itself never accepts third-party cookies. Only the owner is granted them, and
        // only after consent.
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewer, false);
        WebSettings settings = viewer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        viewer.setSaveEnabled(false);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(viewer, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        final Button consent = new Button(activity);
        cancel.setText("취소");
        consent.setText("동의하고 돌아가 재시도");
        // Stays disabled until onPageFinished sees a fully loaded allowed page, and is disabled
        // again whenever a new page starts.
        consent.setEnabled(false);
        cancel.setOnClickListener((view) -> { if (token == generation) reset(); });
        consent.setOnClickListener((view) -> {
            if (token != generation) return;
            if (!samePage() || !allowed(viewer.getUrl())) { reset(); return; }
            // dismiss rather than reset keeps the generation and owner, so the cookie grant
            // survives until a later reset.
            dismiss();
            CookieManager.getInstance().setAcceptThirdPartyCookies(owner, true);
            // The number is digits only because of the pattern, so the injected script literal
            // holds nothing else. Any result other than the JSON text true, including null when
            // the hook is absent, revokes the grant through reset.
            owner.evaluateJavascript("window.slVimeo?.retry('" + number + "')", result -> {
                if (token != generation) return;
                boolean accepted = "true".equals(result) && samePage();
                if (!accepted) reset();
            });
        });
        buttons.addView(cancel);
        buttons.addView(consent, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        current.setContentView(panel);
        current.setOnCancelListener((x) -> { if (token == generation) reset(); });
        viewer.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request.isForMainFrame() && !allowed(request.getUrl().toString());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A disallowed main-frame request gets an empty text response instead of reaching
                // the network. Other requests return null and load normally.
                return request.isForMainFrame() && !allowed(request.getUrl().toString())
                        ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]))
                        : null;
            }
            @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
                // Callbacks from a viewer that has already been dismissed or replaced no longer
                // match official and are ignored.
                if (view != official) return;
                consent.setEnabled(false);
                if (!allowed(value)) {
                    view.stopLoading();
                    reset();
                }
            }
            @Override public void onPageFinished(WebView view, String value) {
                // Requiring the finished URL to equal the view's current URL keeps consent off
                // when the load has already moved on.
                if (view == official && allowed(value) && value.equals(view.getUrl())) consent.setEnabled(true);
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never bypassed. For the active viewer they also end the
                // check.
                handler.cancel();
                if (view == official) reset();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app alive after the renderer dies. The viewer is then
                // torn down through reset.
                if (view == official) reset();
                return true;
            }
        });
        current.show();
        // The layout is set after show because the dialog window is sized only once it is shown.
        // The -1 values make it fill the screen.
        current.getWindow().setLayout(-1, -1);
        viewer.loadUrl(url);
    }

    private void dismiss() {
        // The fields are cleared before dismissing, so later token checks and view comparisons see
        // no active viewer.
        Dialog oldDialog = dialog;
        WebView oldWebView = official;
        dialog = null;
        official = null;
        if (oldDialog != null) oldDialog.dismiss();
        if (oldWebView != null) {
            // The view is detached from its parent before destroy.
            if (oldWebView.getParent() instanceof ViewGroup) ((ViewGroup) oldWebView.getParent()).removeView(oldWebView);
            oldWebView.destroy();
        }
    }

    void reset() {
        generation++;
        // Cookies are blocked on the owner before the owner reference is dropped.
        if (owner != null) CookieManager.getInstance().setAcceptThirdPartyCookies(owner, false);
        owner = null;
        page = null;
        dismiss();
    }
}
