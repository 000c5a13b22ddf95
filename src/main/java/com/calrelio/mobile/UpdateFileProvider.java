/*
 * Serves the one staged update APK, read-only, through a single content URI so the system
 * installer can read it. attachInfo refuses to start unless the manifest declares the provider
 * unexported, with URI grants and this authority. That limits access to per-URI grants such as the
 * read grant UpdateInstaller attaches to its intent. openFile and query both find the file through
 * isUpdate, the same check UpdateInstaller uses. Inserts, deletes and updates are rejected.
 */
package com.calrelio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UpdateFileProvider extends ContentProvider {
  private static final String AUTHORITY = "com.calrelio.mobile.updates";
  private static final String RELATIVE_PATH = "updates/update.apk";
  private static final String[] COLUMNS = {
      OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
  };

  static final String MIME = "application/vnd.android.package-archive";
  static final Uri URI = Uri.parse("content://" + AUTHORITY + "/update.apk");

  @Override public void attachInfo(Context context, android.content.pm.ProviderInfo info) {
    // Any other manifest setup throws here, so the provider never attaches.
    if (info.exported || !info.grantUriPermissions
        || !AUTHORITY.equals(info.authority)) {
      throw new SecurityException("업데이트 파일의 공유 권한 설정을 확인해 주세요.");
    }
    super.attachInfo(context, info);
  }

  @Override public boolean onCreate() { return true; }

  /**
   * True only for a non-empty regular file at exactly cacheDir/updates/update.apk.
   */
  static boolean isUpdate(Context context, File file) {
    if (file == null || !file.isFile() || file.length() == 0) return false;
    File cache = context.getCacheDir();
    if (cache == null) return false;
    try {
      File expected = new File(cache, RELATIVE_PATH);
      // Both the absolute and the canonical paths must match, so a path containing ".." or a
      // symlink that leads elsewhere fails. For example, cacheDir/updates/../updates/update.apk
      // differs as an absolute path.
      return expected.equals(file.getAbsoluteFile())
          && new File(cache.getCanonicalFile(), RELATIVE_PATH)
              .equals(file.getCanonicalFile());
    } catch (IOException rejected) {
      return false;
    }
  }

  private File stagedFile() {
    Context context = getContext();
    if (context == null) return null;
    File file = new File(context.getCacheDir(), RELATIVE_PATH);
    return isUpdate(context, file) ? file : null;
  }

  @Override public String getType(Uri uri) {
    return URI.equals(uri) ? MIME : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only the exact URI in mode "r" is served; "w" or "rw" gets FileNotFoundException.
    if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
    File file = stagedFile();
    if (file == null) {
      throw new FileNotFoundException("업데이트 파일이 없습니다.");
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    if (!URI.equals(uri)) {
      throw new IllegalArgumentException("잘못된 업데이트 주소입니다.");
    }
    List<String> names = new ArrayList<>();
    // A null projection means both columns; unknown column names are dropped and the caller's
    // order is kept.
    for (String column : projection == null ? COLUMNS : projection) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)
          || OpenableColumns.SIZE.equals(column)) names.add(column);
    }
    // If no valid staged file exists, the cursor has the columns but no rows.
    MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]), 1);
    File file = stagedFile();
    if (file != null) {
      Object[] row = new Object[names.size()];
      for (int index = 0; index < row.length; ++index) {
        String column = names.get(index);
        // Example: projection {SIZE} yields one row holding the file length; DISPLAY_NAME is
        // always "update.apk".
        row[index] = OpenableColumns.SIZE.equals(column)
            ? file.length() : "update.apk";
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String where,
      String[] args) {
    throw new UnsupportedOperationException();
  }
}
