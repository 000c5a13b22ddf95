/*
 * Holds the app's fixed addresses and the checks that decide which URLs count as the app's own
 * site, which may open outside the app, and which requests are honoured. trusted is the core rule,
 * and publicPage, canClearLocal and matchesPicker build on it. vimeoFrameId and external apply
 * their own scheme and host rules. The shared ID pattern accepts one to twenty digits.
 */
package com.calrelio.mobile;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

final class Links {
    private Links() {}
    static final String HOME = "https://portal.example/";
    static final String CLEAR_LOCAL = "portal-app://clear-local";
    static final String SHARE = "portal-app://share";

    /**
     * Maps an intent action to a section page; null or unknown actions fall back to HOME.
     */
    static String destination(String action) {
        if ("com.calrelio.mobile.OPEN_MADANG".equals(action)) {
            return HOME + "madang";
        }
        if ("com.calrelio.mobile.OPEN_MINISTRY".equals(action)) {
            return HOME + "ministry";
        }
        if ("com.calrelio.mobile.OPEN_NOTICE".equals(action)) {
            return HOME + "notice";
        }
        return HOME;
    }

    static boolean trusted(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("portal.example".equalsIgnoreCase(host) || "www.portal.example".equalsIgnoreCase(host));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /** 허용된 공개 섹션과 숫자 idx만 남긴 주소를 돌려준다. */
    static String publicPage(String value) {
        if (!trusted(value)) return HOME;
        URI uri = URI.create(value);
        // Trailing slashes are stripped so "/notice/" and "/notice" match alike.
        String path = uri.getRawPath().replaceAll("/+$", "");
        if ("/madang".equals(path)) return HOME + "madang";
        if (!"/ministry".equals(path) && !"/notice".equals(path)) return HOME;
        String section = HOME + path.substring(1);
        String query = uri.getRawQuery();
        if (query == null) return section;
        String idx = null;
        boolean view = false;
        // Only bmode=view and a numeric idx are kept. For example, "?bmode=view&idx=42&x=1" on
        // /notice gives HOME + "notice/?bmode=view&idx=42", while idx=4a or a missing bmode=view
        // returns the bare section. If idx repeats, the last valid one wins.
        for (String part : query.split("&")) {
            if ("bmode=view".equals(part)) view = true;
            else if (part.startsWith("idx=") && ID.matcher(part.substring(4)).matches())
                idx = part.substring(4);
        }
        return view && idx != null ? section + "/?bmode=view&idx=" + idx : section;
    }

    /** player.vimeo.com/video/ 주소에서 숫자 영상 ID를 꺼낸다. */
    static String vimeoFrameId(String value) {
        if (value == null) return null;
        try {
            URI uri = URI.create(value);
            String path = uri.getRawPath();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"player.vimeo.com".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null || !(uri.getPort() == -1 || uri.getPort() == 443)
                    || path == null || !path.startsWith("/video/")) return null;
            // Everything after /video/ must be digits, so "/video/123/extra" returns null.
            String id = path.substring("/video/".length());
            return ID.matcher(id).matches() ? id : null;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    static boolean external(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            if (uri.getScheme() == null) return false;
            // http and https need a host and no user info. tel needs an opaque part of digits,
            // plus, parentheses, dots, asterisks or dashes. mailto needs a non-empty opaque part
            // and no fragment.
            switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
                case "https": case "http":
                    return uri.getHost() != null && uri.getUserInfo() == null;
                case "tel":
                    return uri.isOpaque() && uri.getRawSchemeSpecificPart().matches("[+0-9().*-]+");
                case "mailto":
                    return uri.isOpaque() && uri.getRawFragment() == null
                            && !uri.getRawSchemeSpecificPart().isEmpty();
                default: return false;
            }
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /** 신뢰된 페이지에서 사용자가 최상위 프레임으로 요청한 로컬 데이터 삭제만 허용한다. */
    static boolean canClearLocal(String current, String request, boolean mainFrame, boolean gesture) {
        if (!mainFrame || !gesture || !CLEAR_LOCAL.equals(request)) return false;
        return trusted(current);
    }

    /** 선택기를 연 신뢰된 페이지가 지금 페이지와 같은지 확인한다. */
    static boolean matchesPicker(String opened, String current) {
        // The opened page must be trusted and exactly equal to current; a null current gives
        // false.
        return trusted(opened) && opened.equals(current);
    }
    /**
     * Both users here keep the matched id as a string, so twenty digits need not fit in a long.
     */
    private static final Pattern ID = Pattern.compile("[0-9]{1,20}");
}
