package com.calrelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String H = Links.HOME;

    @Test public void trustedAcceptsOnlyThePortalOverHttps() {
        assertTrue(Links.trusted("https://WWW.portal.example:443/x"));
        assertFalse(Links.trusted(null));
        assertFalse(Links.trusted("http://portal.example/"));
        assertFalse(Links.trusted("https://user@portal.example/"));
        assertFalse(Links.trusted("https://portal.example:8443/"));
        assertFalse(Links.trusted("https://evil.portal.example/"));
        assertFalse(Links.trusted("https://portal.example/a b"));
    }

    @Test public void publicPageKeepsSectionsAndViewedIndexes() {
        assertEquals(H, Links.publicPage("https://other.example/notice"));
        assertEquals(H + "madang", Links.publicPage(H + "madang/?x=1"));
        assertEquals(H, Links.publicPage(H + "shop"));
        assertEquals(H + "notice", Links.publicPage(H + "notice/"));
        assertEquals(H + "notice/?bmode=view&idx=9", Links.publicPage(H + "notice/?idx=3&bmode=view&idx=9&x=1"));
        assertEquals(H + "ministry", Links.publicPage(H + "ministry/?bmode=view&idx=4a"));
        assertEquals(H + "ministry", Links.publicPage(H + "ministry/?idx=4"));
    }

    @Test public void destinationMapsShortcutActions() {
        assertEquals(H + "madang", Links.destination("com.calrelio.mobile.OPEN_MADANG"));
        assertEquals(H + "ministry", Links.destination("com.calrelio.mobile.OPEN_MINISTRY"));
        assertEquals(H + "notice", Links.destination("com.calrelio.mobile.OPEN_NOTICE"));
        assertEquals(H, Links.destination(null));
    }

    @Test public void externalAcceptsWebDialAndMailOnly() {
        assertTrue(Links.external("HTTP://example.org/"));
        assertFalse(Links.external("https://u@example.org/"));
        assertFalse(Links.external("https:///path"));
        assertTrue(Links.external("tel:+82(10)123-4.5*6"));
        assertFalse(Links.external("tel:12a"));
        assertTrue(Links.external("mailto:a@example.org"));
        assertFalse(Links.external("mailto:a@example.org#x"));
        assertFalse(Links.external("intent:x"));
        assertFalse(Links.external("/relative"));
        assertFalse(Links.external(null));
        assertFalse(Links.external("a b:c"));
    }

    @Test public void clearLocalAndPickerNeedTheTrustedPage() {
        assertTrue(Links.canClearLocal(H, Links.CLEAR_LOCAL, true, true));
        assertFalse(Links.canClearLocal(H, Links.CLEAR_LOCAL, false, true));
        assertFalse(Links.canClearLocal(H, Links.CLEAR_LOCAL, true, false));
        assertFalse(Links.canClearLocal(H, Links.SHARE, true, true));
        assertFalse(Links.canClearLocal("https://example.org/", Links.CLEAR_LOCAL, true, true));
        assertTrue(Links.matchesPicker(H, H));
        assertFalse(Links.matchesPicker(H, null));
        assertFalse(Links.matchesPicker("https://example.org/", "https://example.org/"));
    }

    @Test public void vimeoFrameIdTakesOnlyPlayerVideoDigits() {
        assertEquals("123", Links.vimeoFrameId("https://player.vimeo.com/video/123?h=ab"));
        assertNull(Links.vimeoFrameId("https://player.vimeo.com/video/123/extra"));
        assertNull(Links.vimeoFrameId("https://vimeo.com/video/123"));
        assertNull(Links.vimeoFrameId("https://player.vimeo.com:444/video/1"));
        assertNull(Links.vimeoFrameId("https://player.vimeo.com/video/123456789012345678901"));
        assertNull(Links.vimeoFrameId(null));
        assertNull(Links.vimeoFrameId("https://player.vimeo.com/video/1 2"));
    }

    @Test public void safeDownloadNeedsATrustedHttpsLink() {
        assertTrue(Files.safeDownload(H + "file.pdf"));
        assertFalse(Files.safeDownload("https://cdn.imweb.me/file.pdf"));
        assertFalse(Files.safeDownload(null));
    }

    static java.security.KeyPair keys() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String record(java.security.KeyPair keys, String code, String size, String hash) throws Exception {
        String body = "calrelio-android-v1\ncom.calrelio.mobile\n" + code + "\n1.0.5\n" + size + "\n" + hash + "\n";
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign(keys.getPrivate());
        rsa.update(body.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return body + java.util.Base64.getEncoder().encodeToString(rsa.sign()) + "\n";
    }

    static UpdateRecord read(String text, java.security.PublicKey key, long installed) throws Exception {
        return UpdateRecord.read(new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII)), key, installed);
    }

    static void refused(Class<? extends Exception> type, org.junit.function.ThrowingRunnable run) {
        org.junit.Assert.assertThrows(type, run);
    }

    @Test public void updateRecordsMustBeSignedNewerAndWholeAndCopiesMustMatch() throws Exception {
        java.security.KeyPair keys = keys();
        String hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3}));
        String good = record(keys, "105", "3", hash);
        UpdateRecord release = read(good, keys.getPublic(), 104);
        assertEquals("calrelio-105.apk", release.fileName());
        assertNull(read(good, keys.getPublic(), 105));
        refused(java.security.GeneralSecurityException.class, () -> read(good, keys().getPublic(), 104));
        refused(java.io.IOException.class, () -> read(good + "\n", keys.getPublic(), 104));
        refused(java.io.IOException.class, () -> read(good.replace("calrelio-android-v1", "calrelio-android-v2"), keys.getPublic(), 104));
        refused(java.io.IOException.class, () -> read(record(keys, "105", "26214401", hash), keys.getPublic(), 104));
        refused(java.io.IOException.class, () -> read(record(keys, "2100000001", "3", hash), keys.getPublic(), 104));
        refused(java.io.IOException.class, () -> read(good + "x".repeat(2048), keys.getPublic(), 104));
        String body = good.substring(0, good.lastIndexOf('\n', good.length() - 2) + 1);
        refused(java.io.IOException.class, () -> read(body + "A".repeat(257) + "\n", keys.getPublic(), 104));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        release.copyApk(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}), out);
        assertEquals(3, out.size());
        refused(java.io.IOException.class, () -> release.copyApk(new java.io.ByteArrayInputStream(new byte[4]), out));
        refused(java.io.IOException.class, () -> release.copyApk(new java.io.ByteArrayInputStream(new byte[2]), out));
        refused(java.security.GeneralSecurityException.class, () -> release.copyApk(new java.io.ByteArrayInputStream(new byte[3]), out));
    }

    @Test public void updateFileProviderServesOnlyTheStagedFileReadOnly() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.ProviderInfo declared = new android.content.pm.ProviderInfo();
        declared.authority = "com.calrelio.mobile.updates";
        refused(SecurityException.class, () -> new UpdateFileProvider().attachInfo(context, declared));
        declared.grantUriPermissions = true;
        UpdateFileProvider provider = org.robolectric.Robolectric.buildContentProvider(UpdateFileProvider.class).create(declared).get();
        java.io.File staged = new java.io.File(context.getCacheDir(), "updates/update.apk");
        staged.getParentFile().mkdirs();
        staged.createNewFile();
        assertFalse(UpdateFileProvider.isUpdate(context, staged));
        assertEquals(0, provider.query(UpdateFileProvider.URI, null, null, null, null).getCount());
        java.nio.file.Files.write(staged.toPath(), new byte[] {7, 8});
        assertTrue(UpdateFileProvider.isUpdate(context, staged));
        assertFalse(UpdateFileProvider.isUpdate(context, new java.io.File(context.getCacheDir(), "updates/../updates/update.apk")));
        android.database.Cursor row = provider.query(UpdateFileProvider.URI, new String[] {"_size", "other", "_display_name"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(2, row.getColumnCount());
        assertEquals(2, row.getLong(0));
        assertEquals("update.apk", row.getString(1));
        assertEquals(UpdateFileProvider.MIME, provider.getType(UpdateFileProvider.URI));
        assertNull(provider.getType(android.net.Uri.parse("content://com.calrelio.mobile.updates/other")));
        refused(java.io.FileNotFoundException.class, () -> provider.openFile(UpdateFileProvider.URI, "rw"));
        refused(IllegalArgumentException.class, () -> provider.query(android.net.Uri.parse("content://x/y"), null, null, null, null));
        assertEquals(2, provider.openFile(UpdateFileProvider.URI, "r").getStatSize());
    }
}
