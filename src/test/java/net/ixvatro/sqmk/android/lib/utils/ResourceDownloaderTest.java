/*
 * Drives ResourceDownloader, ResourceManager and GetDate under Robolectric against one StubServer
 * that all tests share. The server is started with KEY before the first test and closed after the
 * last. Before each test, init points ApiBase and IXVATROUrls at the server's domain. Work then
 * runs on other threads, and the test blocks in StubServer.await until a listener callback sets a
 * field. The download helper saves every item under the activity's cache res directory, encrypts
 * only the items it names, and records start order, progress, result and reason for the
 * assertions.
 */
package net.ixvatro.sqmk.android.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.StubServer;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.GetDate;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the server stand-in: the server's date, resource lists and downloads. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
    /**
     * Hex key for the shared server; the GetDate test builds a second server with a different key
     * and expects its answer to fail.
     */
    static final String KEY = "00112233445566778899aabbccddeeff";
    static StubServer server;
    File dir;
    /**
     * Set by onComplete to {result, errorcode}; null means the run has not ended, which is what
     * the await in download polls.
     */
    int[] done;
    String reason;
    /**
     * Entries read "<base name> <percent>"; started holds "<index>/<count> <filename>", and the
     * asserts show index counting from 1.
     */
    List<String> progress = new ArrayList<>();
    List<String> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Static, so every test in the class talks to the same server and domain.
        server = new StubServer(KEY);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void init() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before every test, which also undoes the GetDate test's switch of IXVATROUrls to
        // another server.
        ApiBase.init(activity, server.domain, "dq8", "gpapp", "common", "00112233-44556677-8899aabb-ccddeeff");
        IXVATROUrls.setDomain(server.domain);
        // Only a path; download hands it to each item as saveDirectory.
        dir = new File(activity.getCacheDir(), "res");
    }

    /** Downloads a group, encrypting the files named in encrypt, and waits for onComplete. */
    ResourceDownloader download(String group, String... encrypt) throws Exception {
        return download(group, false, encrypt);
    }

    /**
     * With abort true, abort is called as soon as startDownload returns, before the await, and the
     * abort test expects no item to have started.
     */
    ResourceDownloader download(String group, boolean abort, String... encrypt) throws Exception {
        ResourceDownloader downloader = new ResourceDownloader(false, false);
        assertTrue(downloader.startDownload(group, new ResourceDownloader.OnDownloadEventListener() {
            public ResourceDownloader.DownloadContext onDownloadStart(ResourceDownloader.DownloadContext c, int index, int count) {
                started.add(index + "/" + count + " " + c.filename);
                c.saveDirectory = dir.getPath();
                // Encryption is chosen per file by name: download("G1", "slime.txt") encrypts
                // slime.txt and saves hello.txt as fetched.
                c.isEncrypt = List.of(encrypt).contains(c.filename);
                return c;
            }

            public void onProgress(int index, int max, String filename, long length, long total, int percent) {
                // Only the base name is kept, since filename may carry a directory.
                progress.add(new File(filename).getName() + " " + percent);
            }

            public void onComplete(int result, int errorcode, String why, Exception e) {
                done = new int[] {result, errorcode};
                reason = why;
            }
        }));
        if (abort) {
            downloader.abort();
        }
        // Returns only after onComplete has stored done.
        StubServer.await(() -> done != null);
        return downloader;
    }

    @Test
    public void downloadsDecodesAndEncryptsEachItem() throws Exception {
        download("G1", "slime.txt");
        assertEquals(0, done[0]);
        assertEquals(List.of("1/2 hello.txt", "2/2 slime.txt"), started);
        assertTrue(progress.toString(), progress.contains("hello.txt 100") && progress.contains("slime.txt 100"));
        byte[] hello = Files.readAllBytes(new File("stubs/server/files/hello.txt").toPath());
        assertArrayEquals(hello, Files.readAllBytes(new File(dir, "hello.txt").toPath()));

        byte[] slime = Files.readAllBytes(new File("stubs/server/files/slime.txt").toPath());
        byte[] saved = Files.readAllBytes(new File(dir, "slime.txt").toPath());
        // ISO-8859-1 maps each byte to one char, so any byte sequence converts; the plain word
        // must not survive encryption.
        assertFalse(new String(saved, "ISO-8859-1").contains("slime"));
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // loadDecode with this fixed key must succeed and give back the server's original bytes.
        assertTrue(new ResourceManager(hex("0f1e2d3c4b5a69788796a5b4c3d2e1f0")).loadDecode(new FileInputStream(new File(dir, "slime.txt")), decoded));
        assertArrayEquals(slime, decoded.toByteArray());
    }

    @Test
    public void listFailuresEndInTheirCodes() throws Exception {
        download("NOPE");
        assertArrayEquals(new int[] {9, 2503}, done);
        // done is reset before each further download, or its await would return at once with the
        // old result.
        done = null;
        download("EMPTY");
        assertArrayEquals(new int[] {9, 9000}, done);
        assertEquals("Res data count is zero.", reason);
        done = null;
        download("R&D");
        assertArrayEquals(new int[] {9, 9000}, done);
        done = null;
        download("BAD");
        assertArrayEquals(new int[] {9, 9000}, done);
        assertEquals("Invalid filename.", reason);
        // A refused name must not write outside.txt beside the save directory.
        assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void abortEndsTheRunAndBadArgumentsAreRefused() throws Exception {
        // Aborting before any item starts still ends through onComplete, with the same code pair
        // the list failures get.
        ResourceDownloader downloader = download("G1", true);
        assertArrayEquals(new int[] {9, 9000}, done);
        assertEquals("Aborted.", reason);
        assertTrue(started.isEmpty());
        // An empty group or a null listener makes startDownload return false instead of starting a
        // run.
        assertFalse(downloader.startDownload("", null));
        assertFalse(downloader.startDownload("G1", null));
    }

    @Test
    public void encodeThenDecodeGivesTheBytesBack() throws Exception {
        ResourceManager manager = new ResourceManager(null);
        byte[] data = "冒険の書 1".getBytes("UTF-8");
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // saveEncode adds exactly 8 bytes: the 14 UTF-8 bytes here become 22.
        assertTrue(manager.saveEncode(new ByteArrayInputStream(data), data.length, encoded));
        assertEquals(data.length + 8, encoded.size());
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        assertTrue(manager.loadDecode(new ByteArrayInputStream(encoded.toByteArray()), decoded));
        assertArrayEquals(data, decoded.toByteArray());

        byte[] key = hex("0f1e2d3c");
        String text = ResourceManager.keyToString(key);
        // keyToString must not be plain hex, yet stringToKey must restore the same 4 bytes.
        assertFalse("0f1e2d3c".equals(text));
        assertArrayEquals(key, ResourceManager.stringToKey(text));
    }

    @Test
    public void getDateParsesTheServersDateAndAWrongSignatureFails() throws Exception {
        Object[] got = new Object[3];
        // GetDate sends its request from the constructor; the callback stores success, the date
        // string and the Date.
        new GetDate((p, success, ds, d) -> { got[0] = success; got[1] = ds; got[2] = d; }, true);
        StubServer.await(() -> got[0] != null);
        assertEquals(true, got[0]);
        assertNotNull(got[1]);
        // The parsed Date must be within one minute of the local clock.
        assertTrue(Math.abs(((Date) got[2]).getTime() - System.currentTimeMillis()) < 60000);

        // Only IXVATROUrls is moved to this server; try-with-resources closes it even if an assert
        // fails.
        try (StubServer other = new StubServer("ffeeddccbbaa99887766554433221100")) {
            IXVATROUrls.setDomain(other.domain);
            got[0] = null;
            GetDate date = new GetDate((p, success, ds, d) -> got[0] = success, true);
            StubServer.await(() -> got[0] != null);
            assertEquals(false, got[0]);
            assertEquals(ApiBase.RESULT_NG, date.getResCode());
        }
    }

    @Test
    public void terminatingTheAppDeletesTheFilesItDownloaded() throws Exception {
        boolean[] seen = new boolean[3];
        // Fetches G1's hello.txt into hello.tmp; onLoaded runs once the transfer has ended.
        new ResourceManager(null).download("http://" + server.domain + "/res/file/G1/hello.txt", "hello.tmp", new ResourceManager.OnResourceManagerEventListener() {
            public void onReceived(ResourceManager m, ApiBaseManager.ApiHandle h, byte[] key, Exception e) {
            }

            public void onLoaded(String url, String filename, boolean result, Exception e) {
                seen[0] = result && new File(filename).isFile();
                ((IXVATROApplication) RuntimeEnvironment.getApplication()).onTerminate();
                // onTerminate runs inside onLoaded, so the file must already be gone when the
                // callback continues.
                seen[1] = !new File(filename).exists();
                // Set last, so the await returns only after both checks have been recorded.
                seen[2] = true;
            }

            public void onProgress(String filename, long read, long total, int percent) {
            }
        });
        StubServer.await(() -> seen[2]);
        assertTrue(seen[0]);
        assertTrue(seen[1]);
    }

    /**
     * Two hex digits make one byte, e.g. "0f1e" gives {0x0f, 0x1e}; the length is halved, so an
     * odd trailing digit is ignored.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
