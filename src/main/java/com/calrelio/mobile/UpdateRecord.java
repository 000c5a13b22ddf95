/*
 * Parses and checks a signed update description, then streams the matching APK while holding it to
 * the size and SHA-256 digest from that description. read consumes the whole metadata stream,
 * requires an exact eight-line layout, and verifies an RSA signature over everything before the
 * signature line. It returns a record only when the release code is newer than the installed one.
 * copyApk is then called on that record and depends on the size and hash fields that read set.
 */
package com.calrelio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

final class UpdateRecord {
    /**
     * Largest accepted APK size in bytes, 25 × 1024 × 1024.
     */
    static final int LIMIT = 26_214_400;
    final int code;
    final String name;
    final int size;
    final String hash;

    private UpdateRecord(int code, String name, int size, String hash) {
        this.code = code;
        this.name = name;
        this.size = size;
        this.hash = hash;
    }

    String fileName() {
        return "calrelio-" + code + ".apk";
    }

    static UpdateRecord read(InputStream stream, PublicKey key, long installed) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = stream.read(buffer)) != -1;) {
            // The limit is checked before each write, so no chunk that would push the buffered
            // metadata past 2048 bytes is stored.
            if (text.size() + read > 2048) throw new IOException("Metadata length");
            text.write(buffer, 0, read);
        }
        String content = new String(text.toByteArray(), StandardCharsets.US_ASCII);
        // The -1 limit keeps trailing empty strings, so text ending in exactly one newline splits
        // into eight parts with an empty last part. An extra trailing newline gives nine parts and
        // fails the check below.
        String[] lines = content.split("\n", -1);
        if (lines.length != 8 || !lines[7].isEmpty() ||
                !lines[0].equals("calrelio-android-v1") ||
                !lines[1].equals("com.calrelio.mobile") ||
                !lines[2].matches("[1-9][0-9]{0,9}") ||
                !lines[3].matches("[0-9]{1,5}(\\.[0-9]{1,5}){2}") ||
                !lines[4].matches("[1-9][0-9]{0,7}") ||
                !lines[5].matches("[a-f0-9]{64}") ||
                !lines[6].matches("[a-zA-Z0-9+/]{256,1024}={0,2}"))
            throw new IOException("Invalid metadata");
        // The signature covers everything before the signature line.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(content.substring(0, content.length() - lines[6].length() - 1).getBytes(StandardCharsets.US_ASCII));
        try {
            // The pattern admits lengths that are not valid Base64, so decoding can throw
            // IllegalArgumentException, which is reported as an IOException.
            if (!signature.verify(Base64.getDecoder().decode(lines[6]))) throw new GeneralSecurityException("Signature");
        } catch (IllegalArgumentException e) {
            throw new IOException("Signature encoding", e);
        }
        // Up to ten digits can exceed the int range, for example 9999999999, so the code is parsed
        // as a long. The cap below keeps the later cast to int lossless.
        long code = Long.parseLong(lines[2]);
        int size = Integer.parseInt(lines[4]);
        if (size > LIMIT || code > 2_100_000_000L) throw new IOException("Invalid release");
        // A code equal to or below the installed one yields null, meaning there is no update.
        return code <= installed ? null : new UpdateRecord((int) code, lines[3], size, lines[5]);
    }

    void copyApk(InputStream source, OutputStream target) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        int total = 0, read;
        byte[] buffer = new byte[16_384];
        long started = System.nanoTime();
        while ((read = source.read(buffer)) != -1) {
            // The 90-second budget counts from the first read but is checked only after a read
            // returns, so a single blocking read is not cut short.
            if (Thread.currentThread().isInterrupted() || System.nanoTime() - started > 90_000_000_000L)
                throw new IOException("Transfer interrupted");
            // Comparing against the remaining size avoids overflow in total + read and rejects an
            // oversized chunk before any of it is written.
            if (read > size - total) throw new IOException("Oversized transfer");
            total += read;
            digest.update(buffer, 0, read);
            target.write(buffer, 0, read);
        }
        if (total != size) throw new IOException("Incomplete transfer");
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Adding 0x100 forces three hex digits, which keeps the leading zero: 0x0a becomes
            // "10a", then "0a".
            hex.append(Integer.toHexString((value & 0xff) + 0x100).substring(1));
        }
        if (!hash.equals(hex.toString())) throw new GeneralSecurityException("Content mismatch");
    }
}
