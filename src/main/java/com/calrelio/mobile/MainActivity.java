/*
 * Hosts one WebView that shows the site's pages and lays a cover screen over it until each trusted
 * page has run the bundled scripts. The WebViewClient and WebChromeClient inner classes check
 * navigation, downloads, file picking and back presses against the current URL with Links, and
 * hand links that Links.external accepts to other apps. The fields fileSelection, pendingDownload
 * and pickerPage are shared, so only one picker or save request is outstanding at a time, and
 * onActivityResult drops a result when the page has changed since the request. Page starts,
 * renderer loss and destruction reset the audio, vimeo and verification helpers, and renderer loss
 * rebuilds the WebView and may reload the last public view.
 */
package com.calrelio.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * INK and PAPER are ARGB colours for text and backgrounds; PICK and SAVE are request codes
     * that let onActivityResult tell the file-picker result from the save-location result.
     */
    private static final int INK = 0xff303638, PAPER = 0xfffaf9f6, PICK = 40, SAVE = 41;

    private FrameLayout frame;
    private WebView browser;
    private LinearLayout cover;
    private TextView headline;
    private TextView caption;
    private ProgressBar progress;
    private Button retry;
    /**
     * The four asset scripts joined by newlines; presentPage evaluates this in the page each time
     * it presents one.
     */
    private String script;
    /**
     * Loaded at start and by the retry button; shortcuts and renderer recovery replace it.
     */
    private String landing;
    /**
     * Set by presentPage only for public page URLs and cleared at every page start; it is the
     * reload target after the renderer is lost.
     */
    private String lastPublicView;
    /**
     * elapsedRealtime of the last automatic renderer recovery; 0 means none has happened yet.
     */
    private long lastRecoveryMs;
    /**
     * True while the error cover is shown; it blocks presentPage and makes back close the
     * activity.
     */
    private boolean failed;
    /**
     * The page's pending file-input callback; non-null blocks new choosers and downloads until
     * onActivityResult or cancelPendingFiles hands it a value.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * URL of the page that started a picker or save request, compared with the current URL through
     * Links.matchesPicker when the result returns.
     */
    private String pickerPage;
    private boolean allowMany;
    /**
     * Link chosen for saving while the save-location picker is open; non-null blocks further
     * downloads and choosers.
     */
    private String pendingDownload;
    /**
     * The WebView's full-screen custom view and its exit callback, both non-null only while
     * full-screen video is shown.
     */
    private View fullVideo;
    private WebChromeClient.CustomViewCallback closeVideo;
    /**
     * Set through setVideoDialog; while true, system bars stay hidden and the frame gets no inset
     * padding.
     */
    private boolean videoDialog;
    /**
     * Keeps at most one clear-data dialog open and blocks update offers meanwhile.
     */
    private boolean clearPromptShowing;
    /**
     * True while the page is answering a back request, so repeated presses are ignored.
     */
    private boolean backPending;
    private float firstX;
    private float firstY;
    private boolean canPull;
    private final AudioHandoff audio = new AudioHandoff();
    private final VimeoSession vimeo = new VimeoSession(this);
    private final VimeoCheck verification = new VimeoCheck(this);
    private UpdateCheck updates;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new UpdateCheck(this);
        // The intent action picks the first page; a saved resumePage may replace it below.
        landing = Links.destination(getIntent().getAction());
        frame = new FrameLayout(this);
        frame.setBackgroundColor(PAPER);
        setContentView(frame);
        // From API 30 the window draws behind the system bars and the frame pads itself by the
        // bar, keyboard and cutout insets, except during full-screen video or the video dialog,
        // when padding is zero.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets p = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
                        | WindowInsets.Type.displayCutout());
                if (fullVideo != null || videoDialog) v.setPadding(0, 0, 0, 0);
                else v.setPadding(p.left, p.top, p.right, p.bottom);
                // Consuming the insets stops child views from applying the same padding again.
                return WindowInsets.CONSUMED;
            }); frame.requestApplyInsets();
        }
        // A missing asset adds only an empty string, so the other scripts still run.
        script = readScript("mobile.js") + "\n" + readScript("vimeo.js") + "\n" +
                readScript("android-audio.js") + "\n" + readScript("pair.js");
        createBrowser(); createCover();
        // Added after the browser and the cover, so the 3dp bar draws on top of both.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        frame.addView(progress, new FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP));
        // API 33 and later deliver back through this callback; older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
        // After recreation the saved public page wins over the page chosen by the intent.
        if (saved != null && saved.containsKey("resumePage"))
            landing = Links.publicPage(saved.getString("resumePage"));
        browser.loadUrl(landing);
    }

    // Reads a bundled script asset; an unreadable asset yields an empty string.
    private String readScript(String asset) {
        try (var stream = getAssets().open(asset); var out = new ByteArrayOutputStream()) {
            // Copies in 8192-byte chunks until read returns -1, then decodes the whole buffer as
            // UTF-8 at once, so a multi-byte character split across chunks stays intact.
            byte[] data = new byte[8192]; int n;
            while ((n = stream.read(data)) != -1) out.write(data, 0, n);
            return new String(out.toByteArray(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) { return ""; }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void createBrowser() {
        browser = new WebView(this);
        // The WebView keeps no view state of its own; onSaveInstanceState stores resumePage and
        // onCreate loads it instead.
        browser.setSaveEnabled(false);
        browser.setBackgroundColor(PAPER);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages get no file or content URI access, no mixed HTTP content and no pop-up windows.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Media may start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The extended agent string is also passed to Files.save, so downloads send the same agent
        // as pages.
        settings.setUserAgentString(settings.getUserAgentString()
                + " Sitehome/1.0.4" + UpdateCheck.agent());

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView; the CookieManager is flushed on pause
        // and on each finished trusted page.
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        browser.setWebViewClient(new Reader());
        browser.setWebChromeClient(new Chrome());
        // The user agent and size passed to the download listener are not used.
        browser.setDownloadListener((link, ua, disposition, mime, size) -> requestDownload(link, disposition, mime));
        // A downward pull from the top of a trusted page reloads it if the page allows it.
        browser.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                firstY = event.getY();
                firstX = event.getX();
                // A pull can start only when the touch lands in the top 112dp of a page scrolled
                // to the top with no video showing; at density 2.75 that is the top 308 pixels.
                canPull = browser.getScrollY() == 0 && fullVideo == null && !videoDialog &&
                        firstY < dp(112);
            }
            // A second finger or more than 55dp of sideways drift cancels the pull for the rest of
            // the gesture.
            if (event.getPointerCount() > 1 || Math.abs(event.getX() - firstX) > dp(55)) canPull = false;
            // Release must be more than 115dp below the first touch, and the page must still be at
            // the top and trusted.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && canPull &&
                    event.getY() - firstY > dp(115) && browser.getScrollY() == 0 && Links.trusted(browser.getUrl())) {
                canPull = false;
                // The URL is kept so the reload is skipped if the page navigated while the script
                // was answering; the result arrives as JSON text, so only the literal "true"
                // counts.
                String initial = browser.getUrl();
                browser.evaluateJavascript("Boolean(window.slCanReload && window.slCanReload())", ok -> {
                    if ("true".equals(ok) && initial.equals(browser.getUrl())) browser.reload();
                });
            }
            // Returning false leaves normal scrolling and taps to the WebView.
            return false;
        });
        frame.addView(browser, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Passed to audio.attach as the video-dialog callback and also called with false on page
     * starts and renderer loss; when full-screen video is up, leaveVideo restores the bars
     * instead.
     */
    private void setVideoDialog(boolean visible) {
        if (isDestroyed() || videoDialog == visible) return;
        videoDialog = visible;
        if (fullVideo == null) systemBars(!visible);
    }

    // Shows or hides the system bars; hidden bars reappear briefly on swipe.
    @SuppressWarnings("deprecation")
    private void systemBars(boolean visible) {
        // Padding is cleared at once when hiding, so content reaches the edges; on API 30 and
        // later the inset listener then recomputes it.
        if (!visible) frame.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                int bars = WindowInsets.Type.systemBars();
                if (visible) c.show(bars); else c.hide(bars);
            } frame.requestApplyInsets();
        } else {
            // Before API 30 the visible state asks for light status and navigation bars, and the
            // hidden state uses sticky immersive mode.
            getWindow().getDecorView().setSystemUiVisibility(visible
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void leaveVideo() {
        if (fullVideo == null) return;
        frame.removeView(fullVideo);
        fullVideo = null;
        // Fields are cleared before onCustomViewHidden is called, so an onHideCustomView that
        // arrives in response finds fullVideo null and returns.
        WebChromeClient.CustomViewCallback exit = closeVideo;
        closeVideo = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bars come back only if the video dialog is not also showing.
        systemBars(!videoDialog);
        if (exit != null) exit.onCustomViewHidden();
    }

    private void confirmClearLocal(WebView owner) {
        // Only the current browser may open the prompt, and only one at a time.
        if (clearPromptShowing || owner != browser || isFinishing() || isDestroyed()) return;
        // The page URL is captured now; confirming does nothing if the browser was replaced or has
        // since moved to another page.
        String page = owner.getUrl(); clearPromptShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("이 기기의 앱 데이터를 지울까요?")
                .setMessage("앱의 로그인 정보, 재생목록, 차단 목록, 설정과 임시 저장 내용이 삭제됩니다. 앱이 종료되며 지운 데이터는 복원할 수 없습니다.\n\n홈페이지 회원 계정과 게시물, 휴대폰의 원본 파일은 유지됩니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("앱 데이터 지우기", (d, i) -> {
                    if (owner != browser || !Links.trusted(page) || !page.equals(owner.getUrl()) ||
                            isFinishing() || isDestroyed()) return;
                    try {
                        // A true result means the system accepted the request to clear this app's
                        // data; false or a SecurityException falls through to a toast pointing at
                        // the storage settings.
                        if (getSystemService(ActivityManager.class).clearApplicationUserData()) return;
                    } catch (SecurityException ignored) { }
                    toast("설정에서 sitehome 앱의 저장공간을 열어 데이터를 삭제해 주세요.");
                }).setOnDismissListener(d -> clearPromptShowing = false).show();
    }

    private void openOutside(String link) {
        if (!Links.external(link)) return;
        // normalizeScheme lowercases the scheme, so "MAILTO:" and "Tel:" links match the checks
        // below.
        Uri target = Uri.parse(link).normalizeScheme();
        boolean email = "mailto".equals(target.getScheme());
        try {
            // mailto opens a compose screen and tel opens the dialer without placing a call; any
            // other scheme opens as a browsable VIEW intent.
            if (email) startActivity(new Intent(Intent.ACTION_SENDTO, target));
            else if ("tel".equals(target.getScheme())) startActivity(new Intent(Intent.ACTION_DIAL, target));
            else startActivity(new Intent(Intent.ACTION_VIEW, target)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
            // Failure shows a mail-app message for mailto links and a generic no-app message for
            // everything else.
            toast(email ? "메일 앱을 설정한 후 다시 시도해 주세요." : "이 링크를 열 수 있는 앱이 없습니다.");
        }
    }

    private void cancelPendingFiles() {
        // Fields are cleared before the callback runs, so the page can open a new chooser from it;
        // a null value tells the page the selection was cancelled.
        ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null; pickerPage = null; pendingDownload = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    // Asks for a save location first; the file is fetched only once one is chosen.
    private void requestDownload(String link, String disposition, String mime) {
        // Ignored unless the current page is trusted and no picker or save is already pending.
        if (!Links.trusted(browser.getUrl()) || pendingDownload != null || fileSelection != null) return;
        // Trusted links that Files.safeDownload accepts are saved through the document picker;
        // MIME parameters are cut, so "text/csv; charset=utf-8" becomes "text/csv", and a value
        // without a slash becomes application/octet-stream.
        if (Links.trusted(link) && Files.safeDownload(link)) {
            pendingDownload = link; pickerPage = browser.getUrl();
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime != null && mime.contains("/") ? mime.split(";")[0] : "application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(link, disposition, mime));
            try { startActivityForResult(save, SAVE); }
            catch (ActivityNotFoundException | SecurityException e) {
                cancelPendingFiles(); toast("파일 저장 앱이 없습니다.");
            }
        } else if (Links.external(link) && link.startsWith("https://")) {
            new AlertDialog.Builder(this).setMessage("브라우저에서 첨부 파일을 여시겠어요?")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("열기", (d, i) -> openOutside(link)).show();
        } else {
            toast("이 형식은 브라우저에서 열어 주세요.");
        }
    }

    @SuppressWarnings("deprecation")
    protected void onActivityResult(int code, int status, Intent data) {
        super.onActivityResult(code, status, data);
        // Other request codes are ignored.
        if (code != PICK && code != SAVE) return;
        // A result counts only if it is RESULT_OK with data and the browser is still on the page
        // that asked, as judged by Links.matchesPicker.
        String page = pickerPage; boolean ok = status == RESULT_OK && data != null &&
                Links.matchesPicker(page, browser.getUrl());
        pickerPage = null;
        if (code == PICK && fileSelection != null) {
            List<Uri> selected = new ArrayList<>();
            if (ok && data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                // In single-file mode at most the first ClipData item is taken even if the picker
                // returned several.
                if (!allowMany) count = Math.min(1, count);
                for (int i = 0; i < count; i++) addDocument(selected, data.getClipData().getItemAt(i).getUri());
            } else if (ok) addDocument(selected, data.getData());
            ValueCallback<Uri[]> cb = fileSelection; fileSelection = null;
            // An empty list becomes null, which the page treats as a cancelled selection.
            Uri[] picked = selected.isEmpty() ? null : selected.toArray(new Uri[0]);
            // Delivery goes through audio.register; when the callback runs it rechecks that the
            // browser is unchanged, the activity alive and the page still matching, and otherwise
            // hands back null.
            WebView owner = browser; audio.register(owner, picked, () ->
                    cb.onReceiveValue(owner == browser && !isDestroyed() &&
                            Links.matchesPicker(page, owner.getUrl()) ? picked : null));
        } else if (code == SAVE && pendingDownload != null) {
            // pendingDownload is cleared before saving, so a failed save does not block later
            // downloads.
            String from = pendingDownload; pendingDownload = null;
            if (ok && document(data.getData())) Files.save(this, from, data.getData(),
                    browser.getSettings().getUserAgentString(), this::toast);
        }
    }

    private void addDocument(List<Uri> list, Uri uri) { if (document(uri)) list.add(uri); }

    /**
     * Accepts only content URIs that have a host and whose authority differs from this app's
     * package name; file, http and this app's own URIs are rejected.
     */
    private boolean document(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && uri.getHost() != null &&
                !getPackageName().equals(uri.getAuthority());
    }

    // Loading and error screen shown over the browser.
    private void createCover() {
        cover = new LinearLayout(this);
        cover.setBackgroundColor(PAPER);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setPadding(dp(24), dp(18), dp(24), dp(18));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand);
        mark.setContentDescription("sitehome");
        cover.addView(mark, new LinearLayout.LayoutParams(dp(200), dp(40)));
        // label appends to the cover, so the headline, caption and retry button stack below the
        // logo in that order.
        headline = label(19, INK, true); caption = label(14, 0xff60686a, false);
        retry = new Button(this); retry.setText("다시 시도"); retry.setTextColor(Color.WHITE);
        retry.setTextSize(16); GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(25)); bg.setColor(INK); retry.setBackground(bg);
        // Retry reloads landing, not the failed URL.
        retry.setOnClickListener(v -> { loading(); browser.loadUrl(landing); });
        LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(dp(178), dp(50));
        box.topMargin = dp(22); cover.addView(retry, box);
        // Added after the browser, so it covers it; loading() sets the initial no-text state.
        frame.addView(cover, new FrameLayout.LayoutParams(-1, -1)); loading();
    }

    private void loading() {
        failed = false; headline.setVisibility(View.GONE); caption.setVisibility(View.GONE);
        retry.setVisibility(View.GONE); cover.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out while it loads beneath the cover.
        browser.setVisibility(View.INVISIBLE);
    }

    private void offline(String why) {
        // Full-screen video is closed first, so the error cover is not hidden behind it; failed
        // stops presentPage from removing the cover.
        failed = true; leaveVideo(); progress.setVisibility(View.GONE); browser.setVisibility(View.INVISIBLE);
        headline.setText("페이지를 열 수 없어요"); caption.setText(why); headline.setVisibility(View.VISIBLE);
        caption.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
        cover.setVisibility(View.VISIBLE);
    }

    private TextView label(int size, int color, boolean bold) {
        TextView text = new TextView(this); text.setTextSize(size); text.setTextColor(color);
        // The bold headline gets a 22dp top gap and the caption 8dp.
        text.setGravity(Gravity.CENTER); text.setPadding(0, dp(bold ? 22 : 8), 0, 0);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        cover.addView(text, new LinearLayout.LayoutParams(-1, -2)); return text;
    }

    /**
     * Rounds dp to pixels; at density 3.0, dp(24) is 72 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String text) { if (!isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    private void goBack() {
        // Back first leaves full-screen video, then closes the activity on the error screen, and
        // otherwise asks the page whether it handled back itself.
        if (fullVideo != null) { leaveVideo(); return; }
        if (failed) { finish(); return; }
        if (backPending) return;
        backPending = true; WebView owner = browser;
        owner.evaluateJavascript("Boolean(window.slDismiss && window.slDismiss())", closed -> {
            // "true" means the page closed something itself; a replaced browser or a destroyed
            // activity drops the answer, and otherwise history is popped or the activity finishes.
            backPending = false; if (isDestroyed() || owner != browser || "true".equals(closed)) return;
            if (browser.canGoBack()) browser.goBack(); else finish();
        });
    }

    @SuppressLint({"MissingSuperCall", "GestureBackNavigation"})
    public void onBackPressed() { goBack(); }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only actions starting with the app's OPEN_ prefix navigate; other intents are ignored.
        if (intent.getAction() == null || !intent.getAction().startsWith("com.calrelio.mobile.OPEN_")) return;
        String next = Links.destination(intent.getAction());
        String here = browser.getUrl();
        if (Links.trusted(here)) {
            // When a trusted page is in write, edit or modify bmode, a dialog asks for
            // confirmation first, since leaving may lose unsaved text.
            String mode = Uri.parse(here).getQueryParameter("bmode");
            if ("write".equals(mode) || "edit".equals(mode) || "modify".equals(mode)) {
                new AlertDialog.Builder(this).setTitle("다른 게시판을 열까요?")
                        .setMessage("저장하지 않은 글이 사라질 수 있습니다.")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("이동", (dialog, which) -> navigateShortcut(next))
                        .show();
                return;
            }
        }
        navigateShortcut(next);
    }

    private void navigateShortcut(String next) {
        // Closes full-screen video and makes the shortcut's page the new retry target.
        leaveVideo(); landing = next; browser.loadUrl(landing);
    }

    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is stored on the error screen or an untrusted page, so recreation then falls
        // back to the intent's page.
        if (!failed && Links.trusted(browser.getUrl())) {
            state.putString("resumePage", Links.publicPage(browser.getUrl()));
        }
    }

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config); frame.requestApplyInsets();
        // A configuration change such as rotation can show the bars again, so they are hidden
        // again while video is active.
        if (fullVideo != null || videoDialog) systemBars(false);
    }

    void runVimeoControl(String action) {
        // action must match one of the five words in full, since String.matches anchors the
        // pattern; JSONObject.quote turns it into a JavaScript string literal.
        if (!Links.trusted(browser.getUrl()) || action == null ||
                !action.matches("play|pause|previous|next|stop")) return;
        browser.evaluateJavascript("window.slVimeo?.control(" + JSONObject.quote(action) + ")", null);
    }

    protected void onResume() {
        super.onResume(); vimeo.onResume(); browser.onResume();
        audio.resume(browser); updates.resume();
    }

    boolean canOfferUpdate() {
        // Update offers wait until no dialog, video, picker or save request is in progress.
        return !isFinishing() && !isDestroyed() && !clearPromptShowing &&
                fullVideo == null && !videoDialog && pendingDownload == null && fileSelection == null;
    }

    protected void onPause() {
        updates.pause(); vimeo.onPause(); audio.pause(browser);
        // The WebView keeps running while paused when vimeo.keepWebActive() is true.
        if (!vimeo.keepWebActive()) browser.onPause();
        CookieManager.getInstance().flush(); super.onPause();
    }

    protected void onDestroy() {
        updates.close(); leaveVideo(); verification.reset(); vimeo.reset();
        audio.dispose(getApplicationContext()); cancelPendingFiles();
        // The WebView leaves the layout and stops loading before destroy; cancelPendingFiles above
        // has already released any pending file callback.
        frame.removeView(browser); browser.stopLoading(); browser.destroy(); super.onDestroy();
    }

    private final class Reader extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Subframe loads are never intercepted, and trusted main-frame loads stay in the
            // WebView.
            if (!r.isForMainFrame()) return false;
            String next = r.getUrl().toString();
            if (Links.trusted(next)) return false;
            // Untrusted targets without a tap, or from an untrusted page, are silently dropped.
            if (!r.hasGesture() || !Links.trusted(v.getUrl())) return true;
            // Checks run in order: clear-data link, verification link, share link, then external
            // link; every remaining untrusted target is blocked.
            if (Links.canClearLocal(v.getUrl(), next, r.isForMainFrame(), r.hasGesture())) {
                confirmClearLocal(v);
                return true;
            } else if (verification.open(v, next)) {
                return true;
            } else if (Links.SHARE.equals(next)) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
                // Shares the public form of the current page, as given by Links.publicPage.
                share.putExtra(Intent.EXTRA_TEXT, Links.publicPage(v.getUrl()));
                startActivity(Intent.createChooser(share, "공유하기"));
            } else if (Links.external(next)) {
                openOutside(next);
            }
            return true;
        }

        public void onPageStarted(WebView v, String url, Bitmap icon) {
            if (v != browser) return;
            // Each new page drops pending file requests, helper state and the video dialog before
            // any check.
            lastPublicView = null; cancelPendingFiles(); verification.reset(); vimeo.reset();
            audio.reset(); setVideoDialog(false);
            // An untrusted page is stopped and replaced by the error cover.
            if (!Links.trusted(url)) { v.stopLoading(); offline("이 링크는 앱에서 열 수 없습니다."); return; }
            failed = false; progress.setVisibility(View.VISIBLE);
        }

        public void onPageCommitVisible(WebView v, String url) {
            // The URL must still be current, so callbacks from older loads are skipped; both this
            // and onPageFinished call presentPage, so the script can be evaluated twice for one
            // load.
            if (!failed && Links.trusted(url) && url.equals(v.getUrl())) presentPage(v, url);
        }

        public void onPageFinished(WebView v, String url) {
            if (!failed && Links.trusted(url) && url.equals(v.getUrl())) {
                CookieManager.getInstance().flush();
                presentPage(v, url);
            }
        }

        private void presentPage(WebView v, String url) {
            if (v != browser) return;
            String page = Links.publicPage(url);
            // A URL is remembered for recovery when it equals its public form, with or without a
            // trailing slash, or is a bmode=view board page under one of two site sections.
            if (page.equals(url) || (page + "/").equals(url) || (page.contains("?bmode=view&idx=") &&
                    (url.startsWith(Links.HOME + "ministry/?") ||
                            url.startsWith(Links.HOME + "notice/?")))) lastPublicView = page;
            // The cover lifts only after the script has run, and only if the same URL is still
            // current and no error occurred.
            v.evaluateJavascript(script, ignored -> {
                if (v != browser || failed || isDestroyed() || !url.equals(v.getUrl())) return;
                audio.attach(v, MainActivity.this::setVideoDialog, vimeo, verification);
                cover.setVisibility(View.GONE); browser.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            });
        }

        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError error) {
            // Only main-frame failures replace the page; failed subresources are ignored.
            if (r.isForMainFrame()) offline("인터넷 연결을 확인한 뒤 다시 시도해 주세요.");
        }

        public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse result) {
            int status = result.getStatusCode();
            if (r.isForMainFrame()) {
                // Main-frame 5xx responses show the error cover; 4xx pages are displayed as the
                // server sent them.
                if (status >= 500) offline("잠시 후 다시 시도해 주세요.");
                return;
            }
            // On a trusted page, a subframe 401, 403 or 404 is reported to the page's slVimeo if
            // Links.vimeoFrameId finds an id in the request URL.
            if (browser != v || !Links.trusted(v.getUrl()) ||
                    (status != 401 && status != 403 && status != 404)) return;
            String id = Links.vimeoFrameId(r.getUrl().toString());
            if (id != null) v.evaluateJavascript(
                    "window.slVimeo?.http('" + id + "'," + status + ")", null);
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
            // Every certificate error cancels the request; the error cover appears only when the
            // failing URL is the current page.
            handler.cancel();
            if (e.getUrl() != null && e.getUrl().equals(view.getUrl())) offline("안전한 연결을 확인할 수 없습니다.");
        }

        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail info) {
            // Returning true tells the system the loss was handled, so the app is not killed.
            if (v != browser || isFinishing() || isDestroyed()) return true;
            // The recovery target is read before the resets below clear it.
            String recover = lastPublicView; lastPublicView = null;
            cancelPendingFiles(); setVideoDialog(false); leaveVideo(); verification.reset();
            vimeo.reset(); audio.reset(); frame.removeView(v); v.destroy();
            // The new WebView is added on top, so the cover and progress bar are brought back to
            // the front.
            createBrowser(); cover.bringToFront(); progress.bringToFront();
            long now = SystemClock.elapsedRealtime();
            // Automatic reload happens at most once per 600000 ms (ten minutes): a loss at
            // 1,000,000 ms reloads, and another at 1,300,000 ms shows the error cover.
            if (recover != null && (lastRecoveryMs == 0 || now - lastRecoveryMs > 600000)) {
                lastRecoveryMs = now; landing = recover; loading(); browser.loadUrl(recover); return true;
            }
            offline("화면을 다시 열어 주세요."); return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        public void onProgressChanged(WebView v, int percent) {
            // progress is assigned after createBrowser in onCreate.
            if (progress == null) return;
            progress.setProgress(percent);
            // The bar hides at 100 percent and on the error screen.
            progress.setVisibility(!failed && percent < 100 ? View.VISIBLE : View.GONE);
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view is refused at once while one is showing.
            if (fullVideo != null) { callback.onCustomViewHidden(); return; }
            fullVideo = view; closeVideo = callback; view.setBackgroundColor(Color.BLACK);
            frame.addView(view, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // The screen stays on while full-screen video is shown, and leaveVideo clears the
            // flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            systemBars(false);
        }

        public void onHideCustomView() { leaveVideo(); }

        @SuppressWarnings("deprecation")
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> result, FileChooserParams params) {
            // Returning false lets the WebView treat the request as cancelled, so result is never
            // called here in that case.
            if (v != browser || !Links.trusted(v.getUrl()) || fileSelection != null ||
                    pendingDownload != null) return false;
            if (params.getMode() != FileChooserParams.MODE_OPEN &&
                    params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE) return false;
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            Set<String> types = new LinkedHashSet<>();
            for (String value : params.getAcceptTypes()) for (String one : value.split(",")) {
                String type = one.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(type.substring(1));
                if (type != null && type.matches("[a-z0-9.+*-]+/[a-z0-9.+*-]+")) types.add(type);
            }
            pick.setType(types.size() == 1 ? types.iterator().next() : "*/*");
            if (types.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            allowMany = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMany);
            // State is set before the picker starts, so onActivityResult can match the page and
            // deliver to this callback.
            pickerPage = v.getUrl(); fileSelection = result;
            try { startActivityForResult(pick, PICK); }
            catch (ActivityNotFoundException | SecurityException e) {
                cancelPendingFiles(); toast("기기에서 파일을 선택할 수 없습니다.");
            }
            // True even when no picker app exists, because cancelPendingFiles has already given
            // the callback a null value.
            return true;
        }
    }
}
