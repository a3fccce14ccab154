/*
 * Checks HexSA, Misc, LogAdapter and NetUtils under Robolectric. The hex helper turns encoded keys
 * into the lowercase hex text that HexSA takes, and HexSAPlainJvmTest reuses it. The network test
 * runs a JDK HttpServer on a free local port. For each request the server records the method, URI,
 * body, User-Agent and X-Game. It then answers "ok" with a session cookie named after the method,
 * and the test waits for each asynchronous callback with StubServer.await.
 */
package net.ixvatro.sqmk.android.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.StubServer;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's utilities. */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte's unsigned value, so -1 becomes "ff" and every byte gives exactly
            // two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void hexSaRoundTripsAndRejectsBadCiphersAndKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = hex(pair.getPublic().getEncoded());
        String privateKey = hex(pair.getPrivate().getEncoded());
        String sealed = new HexSA(publicKey, "RSA/ECB/PKCS1Padding").encode("save-data-key-0042");
        // 256 hex characters are one 128-byte block of a 1024-bit RSA key.
        assertEquals(256, sealed.length());
        assertEquals("save-data-key-0042", new HexSA(privateKey, "RSA/ECB/PKCS1Padding", true).decode(sealed));

        // A bare "RSA" transformation, a two-byte key and a null key must each make the
        // constructor throw HexSAException; fail names the transformation if one is accepted.
        String[][] bad = {{publicKey, "RSA"}, {"00ff", "RSA/ECB/PKCS1Padding"}, {null, "RSA/ECB/PKCS1Padding"}};
        for (String[] b : bad) {
            try {
                new HexSA(b[0], b[1]);
                fail(b[1]);
            } catch (HexSA.HexSAException expected) {
            }
        }
    }

    @Test
    public void miscDigestsDatesAndStreams() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.getMD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.getMD5(new ByteArrayInputStream("abc".getBytes())));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Misc.getSHA256("abc"));
        // The legacy digest hashes as if each non-ASCII character were "?", so "aあbｱ" hashes like
        // "a?b?" while plain ASCII is unchanged.
        assertEquals(Misc.getSHA256("a?b?"), Misc.getSHA256ForLegacyOSVer("aあbｱ"));
        assertEquals(Misc.getSHA256("abc"), Misc.getSHA256ForLegacyOSVer("abc"));
        Calendar date = Calendar.getInstance();
        date.setTime(Misc.toDate("2013/01/02 03:04", "yyyy/MM/dd HH:mm"));
        // Calendar months count from zero, so January is compared as Calendar.JANUARY, not 1.
        assertEquals(List.of(2013, Calendar.JANUARY, 2, 3, 4), List.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));
        // Text that does not fit the pattern yields null rather than an exception.
        assertNull(Misc.toDate("tomorrow", "yyyy/MM/dd"));
        assertEquals("ゆうしゃ", Misc.inputStreamToString(new ByteArrayInputStream("ゆうしゃ".getBytes("UTF-8")), "UTF-8"));

        ByteArrayInputStream in = new ByteArrayInputStream("HEADER--BOUNDARY--body".getBytes());
        ByteArrayOutputStream skipped = new ByteArrayOutputStream();
        // skipTo copies bytes up to and including the marker and leaves the stream just after it.
        Misc.skipTo(skipped, in, "--BOUNDARY--", "US-ASCII");
        assertEquals("HEADER--BOUNDARY--", skipped.toString());
        assertEquals("body", Misc.inputStreamToString(in, "US-ASCII"));
        in = new ByteArrayInputStream("no mark here".getBytes());
        // Without the marker the whole stream is consumed; a null output is accepted.
        Misc.skipTo(null, in, "#", "US-ASCII");
        assertEquals(-1, in.read());
    }

    @Test
    public void logListenersHearOnlyWhenEnabled() {
        List<String> heard = new ArrayList<>();
        LogAdapter.LogListener listener = (type, text) -> heard.add(type + ":" + text);
        LogAdapter.addListener(listener);
        // While disabled, d reaches no listener; the added listener stays registered across init.
        LogAdapter.init("sqmk", false);
        LogAdapter.d("hidden");
        LogAdapter.init("sqmk", true);
        // Arguments are joined with spaces, null shown as (null); the asserted type is 0 for d, 1
        // for e and 2 for w.
        LogAdapter.d("hp", 12, null);
        LogAdapter.e("lost");
        LogAdapter.w("low");
        LogAdapter.removeListener(listener);
        // After removeListener, nothing more reaches the list.
        LogAdapter.d("gone");
        assertEquals(List.of("0:hp 12 (null)", "1:lost", "2:low"), heard);
    }

    @Test
    public void getAndPostReachTheServerWithHeadersAndStoreCookies() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("X-Game"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + exchange.getRequestMethod() + "; path=/");
            byte[] answer = "ok".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            NetUtils.setUserAgent("SQSM-APP test");
            // Sent with both requests and echoed into seen, which checks that headers reach the
            // server.
            Map<String, List<String>> headers = Map.of("X-Game", List.of("dq8"));
            String[] got = new String[2];
            NetUtils.getAsyncHttpWithCookie(url + "?q=1", headers, null, (u, r, in, e) -> got[0] = Misc.inputStreamToString(in, "UTF-8"), RuntimeEnvironment.getApplication());
            StubServer.await(() -> got[0] != null);
            // The GET's Set-Cookie must already be in CookieManager when its callback has run.
            assertNotNull(CookieManager.getInstance().getCookie(url));
            assertTrue(CookieManager.getInstance().getCookie(url).contains("session=GET"));
            NetUtils.postAsyncHttpWithCookie(url, headers, Map.of("name", "ヤンガス"), (u, r, in, e) -> got[1] = Misc.inputStreamToString(in, "UTF-8"), RuntimeEnvironment.getApplication());
            StubServer.await(() -> got[1] != null);
            assertEquals("ok", got[1]);
            // The GET body is empty, hence the double space; the POST body is the name
            // form-encoded as UTF-8 percent escapes.
            assertEquals(List.of("GET /api?q=1  SQSM-APP test dq8", "POST /api name=%E3%83%A4%E3%83%B3%E3%82%AC%E3%82%B9 SQSM-APP test dq8"), seen);
            // The POST's cookie replaces the session value set by the GET.
            assertTrue(CookieManager.getInstance().getCookie(url).contains("session=POST"));
        } finally {
            server.stop(0);
        }
    }
}
