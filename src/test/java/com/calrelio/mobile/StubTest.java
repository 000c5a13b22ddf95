/*
 * Robolectric tests drive the app's update and download flows against HttpsStub, an HTTPS server
 * on loopback port 443 that each test fills with files and redirects before it launches the app.
 * servers() starts that server, gives the installed package the certificate from app.p12 and loads
 * update.apk. feed() publishes an update listing signed with the matching key, and ArchiveReader
 * tells the package manager the archive's package, version code and signers. The update tests
 * follow the offer, permission, staging and installer steps and check that a bad signature or hash
 * is refused; the download test sends a page download through redirects into a document that the
 * Saved provider backs with a temp file.
 */
package com.calrelio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import stub.HttpsStub;

/**
 * The Config annotation installs ArchiveReader for every test, so getPackageArchiveInfo reads real
 * archives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubTest.ArchiveReader.class)
public class StubTest extends Screen {
    /**
     * Build output directory holding stub.p12, app.p12 and update.apk; if the stub.out property is
     * unset, Path.of gets null and class initialization fails.
     */
    static final Path OUT = Path.of(System.getProperty("stub.out"));
    /**
     * Static because Robolectric constructs Saved itself; download() sets it before each save, so
     * the provider opens the current test's file.
     */
    static File saved;

    /** The host's part: a document provider whose one document takes what the app saves. */
    public static final class Saved extends ContentProvider {
        public boolean onCreate() { return true; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI maps to the single file in saved, opened with the flags that parseMode
            // derives from the mode string, such as "w" or "rw".
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The host's part where Robolectric's package manager cannot read an archive: tells it what the
     * archive holds, its package and version as aapt2 reads them and the signers of its JAR signature.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveReader extends ShadowApplicationPackageManager {
        @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try (JarFile jar = new JarFile(path, true)) {
                // Runs aapt2 from the PATH and reads its whole output, so the call returns only
                // after aapt2 closes its output.
                Process aapt = new ProcessBuilder("aapt2", "dump", "badging", path).start();
                Matcher badging = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'")
                        .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // Output with no package line yields no archive info.
                if (!badging.find()) return null;
                PackageInfo info = new PackageInfo();
                info.packageName = badging.group(1);
                info.setLongVersionCode(Long.parseLong(badging.group(2)));
                info.applicationInfo = new ApplicationInfo();
                Set<Signature> signers = new LinkedHashSet<>();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    // Signature files under META-INF carry no code signers of their own, so only
                    // content entries decide.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    // JarFile reports an entry's code signers only after the entry has been read
                    // to the end; with verify on, a digest mismatch throws SecurityException and
                    // the catch below returns null.
                    try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                    // A single unsigned entry returns the info without signingInfo, so the archive
                    // counts as having no signers.
                    if (entry.getCodeSigners() == null) return info;
                    // Each signer adds the first certificate of its path; the set drops repeats,
                    // so 200 entries signed by one key give one Signature.
                    for (CodeSigner signer : entry.getCodeSigners())
                        signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                info.signingInfo = new SigningInfo();
                ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers.toArray(new Signature[0]));
                return info;
            } catch (Exception unreadable) {
                // Any failure, from a missing aapt2 to an unreadable archive, is reported as null.
                return null;
            }
        }
    }

    HttpsStub stub;
    PrivateKey signer;
    byte[] apk;

    @Before public void servers() throws Exception {
        // Serves files from a fresh temp directory and uses the TLS key from stub.p12.
        stub = new HttpsStub(Files.createTempDirectory("stub"), OUT.resolve("stub.p12"));
        // The host's part: the phone holds the app signed with the signing key's certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(OUT.resolve("app.p12").toFile())) { keys.load(in, "changeit".toCharArray()); }
        signer = (PrivateKey) keys.getKey("app", "changeit".toCharArray());
        X509Certificate certificate = (X509Certificate) keys.getCertificate("app");
        // The installed app gets the certificate of the app key, so an archive signed with that
        // key matches its signers.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.calrelio.mobile");
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo))
                .setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
        apk = Files.readAllBytes(OUT.resolve("update.apk"));
    }

    /**
     * Each test's HttpsStub binds port 443, so it has to stop before the next test starts its own.
     */
    @After public void stop() { stub.close(); }

    String feed(byte[] content, boolean signed) throws Exception {
        // Listing lines are the format tag, the package, 105, 1.0.5, the content's byte count and
        // its lowercase SHA-256 hex; a 3-byte content gives the count line "3".
        String body = "calrelio-android-v1\ncom.calrelio.mobile\n105\n1.0.5\n" + content.length + "\n"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)) + "\n";
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign(signer);
        // For an unsigned feed the signature covers the body plus a trailing space, so the served
        // body no longer matches it.
        rsa.update((signed ? body : body + " ").getBytes(StandardCharsets.US_ASCII));
        // The Base64 RSA signature is the last line, after the signed body.
        String text = body + Base64.getEncoder().encodeToString(rsa.sign()) + "\n";
        stub.put("updates.example", "/latest.txt", text.getBytes(StandardCharsets.US_ASCII));
        return text;
    }

    AlertDialog offer(String title) {
        // Matches only a showing dialog whose title equals the given one, so an earlier dialog
        // does not satisfy the wait.
        await(() -> dialog() != null && dialog().isShowing()
                && title.equals(shadowOf(dialog()).getTitle().toString()));
        return dialog();
    }

    @Test public void inAppUpdateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        feed(apk, true);
        stub.put("updates.example", "/calrelio-105.apk", apk);
        launch(LAUNCHER);
        click(offer("calrelio 업데이트"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog permission = offer("설치 권한 확인");
        // A pause and resume while install permission is still missing must keep the same
        // permission dialog showing.
        controller.pause().resume();
        assertSame(permission, dialog());
        click(permission, AlertDialog.BUTTON_POSITIVE);
        // The archive is staged in the cache before the settings screen opens.
        File staged = new File(activity.getCacheDir(), "updates/update.apk");
        assertArrayEquals(apk, Files.readAllBytes(staged.toPath()));
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calrelio.mobile", settings.getDataString());
        // Granting install permission and then resuming leads to the installer intent.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.calrelio.mobile.updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        android.content.pm.ProviderInfo declared = new android.content.pm.ProviderInfo();
        declared.authority = "com.calrelio.mobile.updates";
        declared.grantUriPermissions = true;
        // The provider is created with the authority and URI grants that the installer URI needs,
        // so the resolver below can serve the staged file.
        Robolectric.buildContentProvider(UpdateFileProvider.class).create(declared);
        try (InputStream served = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, served.readAllBytes());
        }
    }

    @Test public void updatesWithABadSignatureOrHashAreRefused() throws Exception {
        feed(apk, false);
        launch(LAUNCHER);
        // Gives background work about a second of real time with the looper idled, after which the
        // badly signed feed must have produced no dialog.
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertNull(dialog());
        byte[] other = apk.clone();
        // Flips one bit in the middle, e.g. byte 500 of a 1000-byte archive, so the listed hash
        // describes bytes that differ from the served archive.
        other[other.length / 2] ^= 1;
        feed(other, true);
        stub.put("updates.example", "/calrelio-105.apk", apk);
        // Advances the main looper clock by 61 seconds before the resume that precedes the
        // expected offer for the new feed.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        controller.pause().resume();
        click(offer("calrelio 업데이트"), AlertDialog.BUTTON_POSITIVE);
        offer("업데이트를 완료하지 못했습니다");
        // A hash mismatch must leave no staged archive behind.
        assertTrue(!new File(activity.getCacheDir(), "updates/update.apk").exists());
    }

    void download(String link) throws Exception {
        // Each call gets a fresh file, so one download's bytes cannot satisfy a later check.
        saved = File.createTempFile("saved", ".pdf");
        Robolectric.setupContentProvider(Saved.class, "saved.docs");
        open(Links.HOME);
        // Starts a download as the page's WebView would, with a PDF type and a zero length.
        shadowOf(browser()).getDownloadListener().onDownloadStart(link, "ua", null, "application/pdf", 0);
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the document picker with a URI under saved.docs, which Saved maps to saved.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://saved.docs/document/1")));
    }

    @Test public void downloadsFollowAllowedRedirectsIntoThePickedDocument() throws Exception {
        byte[] pdf = "%PDF-1.4 bulletin".getBytes(StandardCharsets.US_ASCII);
        stub.put("cdn.imweb.me", "/files/bulletin.pdf", pdf);
        // Builds the chain 1→2→3→4→5, four relative hops, before the absolute redirect to the file
        // host.
        for (int i = 1; i < 5; i++) stub.redirect("portal.example", "/file/" + i + ".pdf", "/file/" + (i + 1) + ".pdf");
        stub.redirect("portal.example", "/file/5.pdf", "https://cdn.imweb.me/files/bulletin.pdf");
        download(Links.HOME + "file/1.pdf");
        await(() -> "파일을 저장했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        // A redirect to a host that serves nothing here must end with the failure toast.
        stub.redirect("portal.example", "/file/other.pdf", "https://elsewhere.example/other.pdf");
        download(Links.HOME + "file/other.pdf");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("파일을 저장하지 못했습니다."));
    }
}
