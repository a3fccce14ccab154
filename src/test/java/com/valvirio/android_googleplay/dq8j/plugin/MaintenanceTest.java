/*
 * Starts StubServer in its maintenance mode and points two clients at it after ApiBase.init.
 * SQEXMarketEx's campaign request is expected to end with CAMPAIGN_ERROR_SERVER_MAINTENACNCE. A
 * ResourceDownloader download of group G1 is expected to report result 6 with the reason "Server
 * maintenance in progress" through its completion callback.
 */
package com.valvirio.android_googleplay.dq8j.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import net.ixvatro.sqmk.android.lib.StubServer;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.utils.ResourceDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A server in maintenance: the plug-in reports CAMPAIGN_ERROR_SERVER_MAINTENACNCE, a download ends in 6. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Test
    public void everyApiAnswersMaintenance() throws Exception {
        try (StubServer server = new StubServer("00112233445566778899aabbccddeeff", "maintenance")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Given the server's domain and the key the server was started with; the downloader
            // below gets no address of its own, so this call must come first.
            ApiBase.init(activity, server.domain, "dq8", "gpapp", "common", "00112233445566778899aabbccddeeff");
            SQEXMarketEx market = new SQEXMarketEx(activity, server.domain);
            market.StartGetCampaignInfo();
            StubServer.await(market::IsEndGetCampaignInfo);
            assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_SERVER_MAINTENACNCE, market.GetError());

            // Holds result, error code and reason from onComplete; await polls done[0], which
            // stays null until the download finishes.
            Object[] done = new Object[3];
            new ResourceDownloader(false, false).startDownload("G1", new ResourceDownloader.OnDownloadEventListener() {
                public ResourceDownloader.DownloadContext onDownloadStart(ResourceDownloader.DownloadContext c, int i, int n) {
                    return c;
                }

                public void onProgress(int i, int n, String f, long l, long t, int p) {
                }

                // Only this callback matters here; the start callback passes the context through
                // unchanged and progress is ignored.
                public void onComplete(int result, int errorcode, String reason, Exception e) {
                    done[0] = result;
                    done[1] = errorcode;
                    done[2] = reason;
                }
            });
            StubServer.await(() -> done[0] != null);
            assertEquals(6, done[0]);
            assertEquals("Server maintenance in progress", done[2]);
        }
    }
}
