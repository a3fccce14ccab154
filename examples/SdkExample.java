/*
 * Runs the SDK against StubServer. ApiBase.init points it at the stub's domain, a
 * ResourceDownloader fetches resource group G1 into files/G1, and GetDate then asks for the server
 * date. Both requests answer through callbacks, so each callback sets the done field and the test
 * waits on it through StubServer.await before going on.
 */
import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import net.ixvatro.sqmk.android.lib.StubServer;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.GetDate;
import net.ixvatro.sqmk.android.lib.utils.ResourceDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK against the server stand-in: init, list and download resource group G1 into a folder,
 * then ask the server's date. Run: mvn -q test -Pexamples -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Set by both callbacks and read by the await conditions; it is reset before the second
     * request so the first request's true cannot end the second wait.
     */
    boolean done;

    @Test
    public void run() throws Exception {
        // The same key string goes to the stub server and to ApiBase.init.
        try (StubServer server = new StubServer("00112233445566778899aabbccddeeff")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ApiBase.init(activity, server.domain, "dq8", "gpapp", "common", "00112233445566778899aabbccddeeff");
            System.out.println("SDK " + ApiBase.getLibVersion() + " on " + ApiBase.getDomain());

            final File folder = new File(activity.getFilesDir(), "G1");
            new ResourceDownloader(false, false).startDownload("G1", new ResourceDownloader.OnDownloadEventListener() {
                public ResourceDownloader.DownloadContext onDownloadStart(ResourceDownloader.DownloadContext c, int index, int count) {
                    System.out.println("item " + index + "/" + count + ": " + c.filename);
                    // Setting saveDirectory on the returned context sends every item into
                    // files/G1, the folder read back below.
                    c.saveDirectory = folder.getPath();
                    return c;
                }

                public void onProgress(int index, int max, String filename, long length, long total, int percent) {
                    System.out.println("  " + new File(filename).getName() + " " + length + "/" + total + " bytes, " + percent + "%");
                }

                public void onComplete(int result, int errorcode, String reason, Exception e) {
                    System.out.println("download ended: result " + result + ", error code " + errorcode + (reason == null ? "" : ", " + reason));
                    done = true;
                }
            });
            StubServer.await(() -> done);
            // Each downloaded file is printed as UTF-8 text with the surrounding whitespace
            // trimmed.
            for (File f : folder.listFiles()) {
                System.out.println(f.getName() + ": " + new String(Files.readAllBytes(f.toPath()), "UTF-8").trim());
            }

            done = false;
            new GetDate((p, success, ds, d) -> {
                System.out.println("server date: " + ds + (success ? " (parsed: " + d + ")" : " (failed)"));
                done = true;
            }, true);
            StubServer.await(() -> done);
        }
    }
}
