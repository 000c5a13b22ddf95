/*
 * Runs the in-app update flow: UI work happens on the main thread, while the feed request and the
 * APK download run on a single background executor. resume() drives it. It first handles a return
 * from the install-permission screen, then a verified download, then an offer already fetched.
 * Only after those does it start check(), at most once per 60 seconds. check() posts any release
 * to prompt(). Choosing update runs download(), which stages and verifies the APK, and install()
 * passes it to UpdateInstaller. Worker tasks change no fields and report back through
 * runOnUiThread, and attempt lets late download results from an older request be dropped.
 */
package com.calrelio.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

final class UpdateCheck {
  static final String ORIGIN =
      "https://updates.example/";

  private final MainActivity owner;
  private final File staged;
  /**
   * With one thread, a check and a download never run at once and run in submission order; close()
   * stops it for good.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private AlertDialog dialog;
  private Future<?> transfer;
  private UpdateRecord release;
  private String installed;
  /**
   * -1 means no check has run yet, so the first resume() is not throttled.
   */
  private long lastCheck = -1L;
  /**
   * checking covers an in-flight feed request, downloading an in-flight transfer, and ready a
   * staged file that passed verification. foreground is true between resume() and pause(), closed
   * is permanent after close(), and awaitingPermission is set while the user is in the
   * install-source settings.
   */
  private boolean checking, downloading, ready, closed, foreground, awaitingPermission;
  /**
   * Generation counter: download() captures ++attempt, and close() and cancelTransfer() bump it so
   * an older transfer's completion no longer matches.
   */
  private int attempt;

  static String agent() { return " SLAndroid/Direct"; }

  UpdateCheck(MainActivity owner) {
    this.owner = owner;
    // This path must equal the provider's cache-relative path, or UpdateFileProvider.isUpdate
    // rejects it and nothing can be verified or served.
    staged = new File(owner.getCacheDir(), "updates/update.apk");
  }

  void resume() {
    foreground = true;
    // Back from the settings screen: install if the permission was granted, otherwise drop the
    // offer and tell the user the current app is unchanged.
    if (awaitingPermission) {
      awaitingPermission = false;
      if (owner.getPackageManager().canRequestPackageInstalls()) install();
      else {
        reset();
        toast("설치가 취소됐습니다. 기존 앱은 그대로 사용할 수 있습니다.");
      }
      return;
    }
    if (ready) {
      install();
      return;
    }
    if (release != null) {
      prompt();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // Throttle example: lastCheck 100000 and now 130000 gives 30000 < 60000, so it returns; at now
    // 160000 a check starts.
    if (closed || checking || downloading || dialog != null || !owner.canOfferUpdate()
        || (lastCheck >= 0 && now - lastCheck < 60_000)) return;
    checking = true;
    // Stamped before the request, so a failed check also counts toward the 60-second window.
    lastCheck = now;
    worker.execute(this::check);
  }

  void pause() { foreground = false; }

  void close() {
    closed = true;
    attempt++;
    if (dialog != null) dialog.dismiss();
    worker.shutdownNow();
  }

  private static HttpsURLConnection fetch(String file) throws IOException {
    HttpsURLConnection c = (HttpsURLConnection)
        new URL(ORIGIN + file).openConnection();
    // With redirects disabled, a 3xx reply becomes a non-200 code and both callers treat it as
    // failure.
    c.setInstanceFollowRedirects(false);
    c.setUseCaches(false);
    c.setConnectTimeout(6_000);
    c.setReadTimeout(10_000);
    c.setRequestProperty("Cache-Control", "no-cache");
    // Identity encoding keeps Content-Length equal to the body bytes that are compared with 2048
    // and with record.size.
    c.setRequestProperty("Accept-Encoding", "identity");
    return c;
  }

  private void check() {
    UpdateRecord result = null;
    String current = "";
    try {
      PackageInfo info = owner.getPackageManager().getPackageInfo(
          owner.getPackageName(),
          Build.VERSION.SDK_INT >= 28
              ? PackageManager.GET_SIGNING_CERTIFICATES
              : PackageManager.GET_SIGNATURES);
      Signature[] signers = Build.VERSION.SDK_INT >= 28
          ? info.signingInfo.getApkContentsSigners() : info.signatures;
      // Exactly one signing certificate is required; its public key and the installed version code
      // are what UpdateRecord.read gets to judge the feed.
      if (signers.length != 1) throw new IOException("Unexpected certificate count");
      PublicKey key = java.security.cert.CertificateFactory.getInstance("X.509")
          .generateCertificate(new java.io.ByteArrayInputStream(signers[0].toByteArray()))
          .getPublicKey();
      long code = Build.VERSION.SDK_INT >= 28
          ? info.getLongVersionCode() : info.versionCode;
      current = info.versionName + " (빌드 " + code + ")";
      HttpsURLConnection c = fetch("latest.txt");
      try {
        // An unknown length reads as -1 and passes; only a declared length above 2048 bytes is
        // refused.
        if (c.getResponseCode() != 200 || c.getContentLengthLong() > 2048L)
          throw new IOException("Release feed unavailable");
        try (InputStream input = c.getInputStream()) {
          result = UpdateRecord.read(input, key, code);
        }
      } finally {
        c.disconnect();
      }
    } catch (Exception ignored) {
      // Any failure means no update is offered.
    }
    UpdateRecord next = result;
    String from = current;
    owner.runOnUiThread(() -> {
      checking = false;
      // checking is cleared even on failure, so a later resume() can check again once the minute
      // has passed.
      if (closed || next == null) return;
      installed = from;
      release = next;
      prompt();
    });
  }

  private void prompt() {
    if (!foreground || closed || dialog != null || downloading || release == null
        || !owner.canOfferUpdate()) return;
    // Sizes under 1 MiB round up to whole KB, e.g. 500000 bytes gives 501023 / 1024 = 489 KB;
    // 3145728 bytes gives "3.0 MB".
    String size = release.size < 1024 * 1024
        ? ((release.size + 1023) / 1024) + " KB"
        : String.format(java.util.Locale.KOREA, "%.1f MB", release.size / (1024.0 * 1024.0));
    dialog = new AlertDialog.Builder(owner)
        .setTitle("calrelio 업데이트")
        .setMessage("새 버전이 있습니다.\n\n현재  " + installed + "\n최신  " + release.name
            + " (빌드 " + release.code + ")\n\n"
            + "업데이트를 누르면 " + size + "를 받고 Android 설치 화면을 엽니다."
            + " 기존 앱을 삭제할 필요가 없습니다.")
        .setNegativeButton("나중에", (d, w) -> reset())
        .setPositiveButton("업데이트", (d, w) -> download())
        .setOnCancelListener(d -> reset())
        .show();
  }

  private void download() {
    if (closed || !foreground || release == null) {
      reset();
      return;
    }
    UpdateRecord record = release;
    // The generation captured here is compared on the UI thread so only the newest request's
    // result is applied.
    int request = ++attempt;
    downloading = true;
    dialog = new AlertDialog.Builder(owner)
        .setTitle("업데이트 준비 중")
        .setMessage("설치 파일을 받아 서명을 확인하고 있습니다.")
        .setNegativeButton("취소", (d, w) -> cancelTransfer())
        .setOnCancelListener(d -> cancelTransfer())
        .show();
    // submit() keeps a Future so cancelTransfer() can interrupt the worker thread.
    transfer = worker.submit(() -> {
      boolean valid = false;
      File temporary = null;
      try {
        File parent = staged.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot prepare update");
        // The temp file sits in the staging directory, so the later move stays within one
        // directory and replaces the staged file in one step.
        temporary = File.createTempFile("trial-", ".part", parent);
        HttpsURLConnection c = fetch(record.fileName());
        try {
          if (c.getResponseCode() != 200) throw new IOException("Unavailable");
          long length = c.getContentLengthLong();
          // An unknown length (-1) is accepted; a declared length must equal the record's size.
          if (length >= 0 && length != record.size) throw new IOException("Unexpected length");
          try (InputStream input = c.getInputStream();
              java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
            record.copyApk(input, output);
          }
        } finally {
          c.disconnect();
        }
        // A cancelled transfer is caught here, before it can replace the staged file.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Canceled");
        Files.move(temporary.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Verification runs on the staged path, since UpdateInstaller only accepts that exact
        // file; a failing file is deleted.
        valid = UpdateInstaller.matches(owner, staged, record.code);
        if (!valid) {
          //noinspection ResultOfMethodCallIgnored
          staged.delete();
          throw new IOException("Package mismatch");
        }
      } catch (Exception ignored) {
        valid = false;
      } finally {
        //noinspection ResultOfMethodCallIgnored
        if (temporary != null && temporary.isFile()) temporary.delete();
      }
      boolean verified = valid;
      owner.runOnUiThread(() -> {
        if (closed || request != attempt) return;
        if (dialog != null) dialog.dismiss();
        downloading = false;
        dialog = null;
        // ready becomes true only for a verified file; if the app is in the background, the next
        // resume() calls install().
        ready = verified;
        if (!verified) {
          if (foreground) dialog = new AlertDialog.Builder(owner)
              .setTitle("업데이트를 완료하지 못했습니다")
              .setMessage("네트워크나 설치 파일을 확인할 수 없습니다. 잠시 뒤 다시 시도해 주세요.")
              .setNegativeButton("나중에", (d, w) -> reset())
              .setPositiveButton("다시 받기", (d, w) -> download())
              .setOnCancelListener(d -> reset())
              .show();
          return;
        }
        if (foreground) install();
      });
    });
  }

  private void cancelTransfer() {
    // Bumped before cancelling, so a task that finishes anyway finds its request number stale.
    attempt++;
    if (transfer != null) transfer.cancel(true);
    downloading = false;
    reset();
  }

  private void install() {
    if (!foreground || closed || !ready || release == null || dialog != null) return;
    try {
      // Without the install-source permission, the user is sent to settings, and resume()
      // re-checks the permission on return.
      if (!owner.getPackageManager().canRequestPackageInstalls()) {
        dialog = new AlertDialog.Builder(owner)
            .setTitle("설치 권한 확인")
            .setMessage("Android 설정에서 saranglink의 ‘이 출처 허용’을 선택한 뒤 돌아오면 업데이트 확인창이 열립니다. 설치 후 권한을 다시 끌 수 있습니다.")
            .setNegativeButton("취소", (d, w) -> reset())
            .setPositiveButton("설정 열기", (d, w) -> {
              // The dialog reference is cleared before leaving, so it cannot block prompt() or
              // resume() later.
              dialog = null;
              awaitingPermission = true;
              try {
                owner.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + owner.getPackageName())));
              } catch (RuntimeException permissionOpenFailure) {
                reset();
                toast("기기의 앱 설치 설정을 열 수 없습니다.");
              }
            })
            .setOnCancelListener(d -> reset())
            .show();
        return;
      }
      // open() re-verifies the file and throws RuntimeException subclasses on any failure, all
      // handled below.
      UpdateInstaller.open(owner, staged);
      // Clears ready after the installer opens, so returning to the app does not launch it again.
      reset();
    } catch (RuntimeException ignored) {
      reset();
      toast("설치 화면을 열 수 없습니다. 새 버전을 다시 확인해 주세요.");
    }
  }

  private void reset() {
    dialog = null;
    release = null;
    ready = false;
    awaitingPermission = false;
    // The staged file is kept; only the offer state clears, and the next automatic check waits 60
    // seconds from now.
    lastCheck = SystemClock.elapsedRealtime();
  }

  private void toast(String message) {
    if (!closed && foreground) Toast.makeText(owner, message, Toast.LENGTH_LONG).show();
  }
}
