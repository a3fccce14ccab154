/*
 * Stand-in for the native library "sqmkex" (libsqmkex.so), which is not available here.
 * It does the work the callers need in plain Java: www() decodes nothing, so keys are given in
 * plain form; kwsk/ktkr XOR each byte with the key byte at the same index modulo its length, after
 * the 8-byte little-endian length header that ResourceManager.saveEncode writes.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ugh {

    public static void thx() {
    }

    public static String www(String s) {
        return s;
    }

    /** Writes in's bytes, each XOR the key byte at the same index modulo the key's length. */
    public static void kwsk(byte[] key, InputStream in, OutputStream out) {
        try {
            long i = 0;
            for (int b; (b = in.read()) >= 0; i++) {
                out.write(b ^ key[(int) (i % key.length)]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads the 8-byte length header, then undoes kwsk for that many bytes, never past length. */
    public static void ktkr(byte[] key, InputStream in, OutputStream out, long length) {
        try {
            long size = readLength(in);
            for (long i = 0; i < size && i + 8 < length; i++) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                out.write(b ^ key[(int) (i % key.length)]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies in to out and returns the bytes copied. Progress is reported against the total the
     * 8-byte header gives (plus the header), every interval percent and at 100.
     */
    public static long pgr2(InputStream in, OutputStream out, NetReadEventListener listener, int interval, boolean always) {
        try {
            byte[] head = in.readNBytes(8);
            out.write(head);
            long total = head.length < 8 ? 0 : readLength(new java.io.ByteArrayInputStream(head)) + 8;
            long copied = head.length;
            int reported = -1;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                copied += n;
                int percent = total > 0 ? (int) Math.min(100, copied * 100 / total) : 100;
                if (listener != null && percent != reported && (percent >= 100 || percent >= reported + interval)) {
                    listener.onProgress(copied, total, percent);
                    reported = percent;
                }
            }
            return copied;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static long readLength(InputStream in) throws IOException {
        long size = 0;
        for (int i = 0; i < 8; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("short header");
            }
            size |= ((long) b) << (8 * i);
        }
        return size;
    }
}
