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
}
