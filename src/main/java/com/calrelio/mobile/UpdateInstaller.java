/*
 * Decides whether the staged APK is a trustworthy upgrade and launches the system installer on it.
 * verifiedUpgrade returns the archive's version code only when all of these hold: the app runs as
 * the expected package, the file is the exact staged path, and the archive is the same unsplit
 * package with a higher version code and an identical signer set. In every other case it returns
 * -1. matches compares that code with the one the download expected, and open runs the check again
 * just before launching.
 */
package com.calrelio.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class UpdateInstaller {
  private static final String APP = "com.calrelio.mobile";

  private UpdateInstaller() {}

  static boolean matches(Context context, File file, long expected) {
    // A non-positive expected code never matches, so -1 from a failed check cannot pair with -1.
    // Example: expected 42 and a verified archive at 42 gives true.
    return expected > 0 && verifiedUpgrade(context, file) == expected;
  }

  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
        : info.versionCode;
  }

  /** 패키지의 APK 서명자 목록을 돌려줍니다. 없으면 null입니다. */
  @SuppressWarnings("deprecation")
  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT < 28) return info.signatures;
    return info.signingInfo == null ? null
        : info.signingInfo.getApkContentsSigners();
  }

  /** 양방향으로 정확히 같은 동일 서명자 집합만 신뢰합니다. */
  private static boolean sameSigners(Signature[] installed,
      Signature[] candidate) {
    // Example: installed {A, B} against candidate {B, A} passes; candidate {A, A} fails on the
    // second remove.
    if (installed == null || candidate == null || installed.length == 0
        || installed.length != candidate.length) return false;
    Set<Signature> expected = new HashSet<>(Arrays.asList(installed));
    // Duplicate or null installed signers shrink or poison the set and are rejected.
    if (expected.contains(null) || expected.size() != installed.length) return false;
    for (Signature signer : candidate) {
      if (!expected.remove(signer)) return false;
    }
    return expected.isEmpty();
  }

  /**
   * 신원, 버전 상승, 비-스플릿 구조, 동일 서명자를 확인해 Android가
   * 적용할 절대 패키지 버전을 돌려줍니다. 신뢰할 수 없으면 -1입니다.
   */
  private static long verifiedUpgrade(Context context, File file) {
    try {
      if (!APP.equals(context.getPackageName())
          || !UpdateFileProvider.isUpdate(context, file)) return -1;
      PackageManager packages = context.getPackageManager();
      int flags = Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo installed = packages.getPackageInfo(APP, flags);
      // The archive is parsed without being installed; a file that cannot be parsed gives null and
      // is rejected.
      PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
      if (archive == null || !APP.equals(archive.packageName)
          || archive.applicationInfo == null
          || (archive.splitNames != null && archive.splitNames.length != 0)
          || (archive.applicationInfo.splitSourceDirs != null
              && archive.applicationInfo.splitSourceDirs.length != 0)
          || version(archive) <= version(installed)) return -1;
      Signature[] expected = signers(installed);
      Signature[] actual = signers(archive);
      return sameSigners(expected, actual) ? version(archive) : -1;
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      return -1;
    }
  }

  static void open(Activity activity, File file) {
    long verifiedVersion = verifiedUpgrade(activity, file);
    if (verifiedVersion <= 0) {
      throw new IllegalArgumentException(
          "설치 파일의 버전이나 서명을 확인할 수 없습니다. 업데이트를 다시 받아 주세요.");
    }
    // Checked again here because the caller's permission result may be out of date; the failure
    // surfaces as SecurityException.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      throw new SecurityException("이 앱의 설치 권한을 확인한 뒤 다시 시도해 주세요.");
    }
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(UpdateFileProvider.URI, UpdateFileProvider.MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Putting the URI in ClipData as well as the data field lets the read grant cover it when the
    // intent is delivered.
    intent.setClipData(ClipData.newRawUri("calrelio", UpdateFileProvider.URI));
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException missing) {
      throw new IllegalStateException("이 기기에서 Android 앱 설치 화면을 열 수 없습니다.", missing);
    } catch (SecurityException denied) {
      throw new SecurityException("기기에서 앱 설치를 허용하지 않았습니다. 설치 권한을 확인해 주세요.", denied);
    }
  }
}
