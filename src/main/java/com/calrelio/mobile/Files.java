/*
 * Downloads an HTTPS resource into a content URI on a background thread and reports a message to
 * the caller on the UI thread. safeDownload decides which addresses are acceptable. save sends the
 * WebView cookie with the first request and follows up to five redirects by hand, checking each
 * redirect target. It then streams the final 200 response into the destination.
 */
package com.calrelio.mobile;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class Files {
    static boolean safeDownload(String source) {
        // Requires both Links.trusted and an https scheme as parsed by android.net.Uri; a null
        // source fails Links.trusted, so the && stops before Uri.parse.
        return Links.trusted(source) && "https".equals(Uri.parse(source).getScheme());
    }

    static void save(Activity activity, String source, Uri destination, String userAgent,
            Consumer<String> result) {
        CookieManager cookies = CookieManager.getInstance();
        // The cookie is read on the calling thread before the worker starts. It belongs to source,
        // so only the first request carries it.
        String cookie = cookies.getCookie(source);
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                URL current = new URL(source);
                // At most five redirects are followed, six requests in all; if every one is a
                // redirect, the loop ends and the throw after it reports failure.
                for (int redirect = 0; redirect <= 5; redirect++) {
                    connection = (HttpsURLConnection) current.openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(30000);
                    // Redirects are followed by hand so each Location can be resolved against the
                    // current URL and checked before it is requested. For example, Location
                    // "/f/a.pdf" becomes that path on the current host.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", userAgent);
                    if (redirect == 0 && cookie != null) connection.setRequestProperty("Cookie", cookie);
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String next = connection.getHeaderField("Location");
                        if (next == null) throw new IOException();
                        current = new URL(current, next);
                        String host = current.getHost();
                        // A redirect target passes when safeDownload accepts it. Otherwise it must
                        // be https with no user info, on no port or port 443, and on one of the
                        // two listed hosts.
                        if (!safeDownload(current.toString()) && (!"https".equals(current.getProtocol())
                                || current.getUserInfo() != null
                                || (current.getPort() != -1 && current.getPort() != 443)
                                || (!host.equals("cdn.imweb.me")
                                && !host.equals("file.imweb.me")))) throw new IOException();
                        connection.disconnect();
                        continue;
                    }
                    String type = connection.getContentType();
                    // Only a 200 whose content type is absent or not text/html is saved; 204, 404
                    // or an HTML body all fail.
                    if (status != 200 || (type != null && type.startsWith("text/html")))
                        throw new IOException();
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = activity.getContentResolver().openOutputStream(
                                 destination, "wt")) {
                        // openOutputStream can return null; mode "wt" truncates any existing
                        // content before writing.
                        if (output == null) throw new IOException();
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    }
                    activity.runOnUiThread(() -> result.accept("파일을 저장했습니다."));
                    return;
                }
                throw new IOException();
            } catch (IOException | RuntimeException error) {
                activity.runOnUiThread(() -> result.accept(
                        "파일을 저장하지 못했습니다. 로그인 상태와 연결을 확인해 주세요."));
            } finally {
                // Closes the last opened connection; earlier redirect connections were closed
                // before continue.
                if (connection != null) connection.disconnect();
            }
        }, "Portal-save").start();
    }

    private Files() {}
}
