/*
 * Drives SQEXMarketEx as the game polls it: start a request, poll its IsEnd method while the main
 * looper runs, then read GetError and the result. One StubServer serves the whole class, started
 * before the first test and closed after the last, and each test aims new markets at its domain.
 * The tests cover campaign listing, code distribution and passcode checks with each status mapped
 * to an error, a server that answers with errors, callbacks that get no data, and the alarm
 * CallBrowser schedules.
 */
package com.valvirio.android_googleplay.dq8j.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixvatro.sqmk.android.lib.StubServer;
import net.ixvatro.sqmk.android.lib.manager.AppCampaignManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The campaign plug-in as the game polls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SQEXMarketExTest {
    /**
     * Shared by every test; the server-error test points IXVATROUrls back at this domain when it
     * is done.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("YOUR_SQEX_MARKET_KEY");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Each market gets its own fresh resumed Activity and is aimed at the shared server.
     */
    SQEXMarketEx market() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new SQEXMarketEx(activity, server.domain);
    }

    /**
     * Delegates to StubServer.await, which checks isEnd between runs of the main looper until it
     * holds or 20 s pass.
     */
    static void poll(BooleanSupplier isEnd) throws InterruptedException {
        StubServer.await(isEnd);
    }

    @Test
    public void listsTheCurrentCampaigns() throws Exception {
        SQEXMarketEx market = market();
        assertEquals("EX.1.0.6.1443404479", market.GetLibVersion());
        assertTrue(market.StartGetCampaignInfo());
        poll(market::IsEndGetCampaignInfo);
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_NONE, market.GetError());
        SQEXMarketEx.CampaignInfo info = market.GetCampaignInfo();
        assertEquals(1, info.GetCount());
        assertEquals("C100", info.GetCampaignId(0));
        assertEquals("Slime festival", info.GetCampaignName(0));
        assertEquals(1, info.GetStatus(0));
        // The campaign must be running now: started before and ending after the current time.
        assertTrue(info.GetStartDate(0).getTime() < System.currentTimeMillis());
        assertTrue(info.GetEndDate(0).getTime() > System.currentTimeMillis());
    }

    /**
     * Starts a distribution request, waits for it to end and returns its error code; the data
     * stays in the market for GetCampaignDistCode.
     */
    int dist(SQEXMarketEx market, String id) throws InterruptedException {
        market.StartGetCampaignDistCode(id);
        poll(market::IsEndGetCampaignDistCode);
        return market.GetError();
    }

    /**
     * Starts a passcode check, waits for it to end and returns its error code; the data stays in
     * the market for GetAuthCode.
     */
    int auth(SQEXMarketEx market, String id, String code) throws InterruptedException {
        market.StartAuthCode(id, code);
        poll(market::IsEndAuthCode);
        return market.GetError();
    }

    @Test
    public void handsOutACodeAndMapsEachDistributionStatus() throws Exception {
        SQEXMarketEx market = market();
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_NONE, dist(market, "C100"));
        assertEquals("P100A", market.GetCampaignDistCode().GetReturnCode(0));
        assertEquals(1, market.GetCampaignDistCode().GetStatus(0));
        // Asking the same campaign a second time is expected to map to DIST_NG_REACHEDMAX.
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_DIST_NG_REACHEDMAX, dist(market, "C100"));
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_DIST_ENDED, dist(market, "C300"));
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_DIST_UNEXIST, dist(market, "NOPE"));
        // The failed requests must not replace the last good result: P100A from the first call is
        // still returned.
        assertEquals("P100A", market.GetCampaignDistCode().GetReturnCode(0));
    }

    @Test
    public void checksPasscodesAndMapsEachAuthStatus() throws Exception {
        SQEXMarketEx market = market();
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_NONE, auth(market, "C100", "P100B"));
        SQEXMarketEx.CampaignData data = market.GetAuthCode();
        assertEquals(5, data.GetRestype(0));
        assertEquals("G1", data.GetReturnGrp(0));
        assertEquals("RC100", data.GetReturnCode(0));
        // The same passcode used twice maps to AUTH_USED, a passcode not matched to C100 to
        // AUTH_UNMATCH, an ended campaign to AUTH_ENDED, and an unknown one to AUTH_UNEXIST.
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_AUTH_USED, auth(market, "C100", "P100B"));
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_AUTH_UNMATCH, auth(market, "C100", "P300A"));
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_AUTH_ENDED, auth(market, "C300", "P300A"));
        assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_AUTH_UNEXIST, auth(market, "NOPE", "X"));
    }

    @Test
    public void aServerErrorEndsEachRequestInAnError() throws Exception {
        // The failing server takes the same key plus the mode word "error". The finally puts
        // IXVATROUrls back on the shared domain so later tests still reach the working server.
        try (StubServer failing = new StubServer("YOUR_SQEX_MARKET_KEY", "error")) {
            SQEXMarketEx market = market();
            IXVATROUrls.setDomain(failing.domain);
            market.StartGetCampaignInfo();
            poll(market::IsEndGetCampaignInfo);
            assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_OTHER, market.GetError());
            assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_OTHER, dist(market(), "C100"));
            assertEquals(SQEXMarketEx.CAMPAIGN_ERROR_OTHER, auth(market(), "C100", "P100A"));
        } finally {
            IXVATROUrls.setDomain(server.domain);
        }
    }

    @Test
    public void aRequestThatFailsBeforeAnyAnswerGivesNoData() {
        // Called only for its side effects; the market it returns is not kept.
        market();
        List<Object> got = new ArrayList<>();
        AppCampaignManager manager = new AppCampaignManager();
        // Null in place of the first argument makes the request fail before any answer.
        manager.apply(null, "P100A", (m, type, handle, e) -> got.add(m.getAppCampaignData(handle)));
        manager.getCampDistCode(null, (m, type, handle, e) -> got.add(m.getAppCampDistCdData(handle)));
        // Both callbacks must run, and each must see an empty list, not null, as the data for its
        // handle.
        assertEquals(List.of(List.of(), List.of()), got);
    }

    @Test
    public void callBrowserSchedulesTheUrlOnce() {
        SQEXMarketEx market = market();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An empty URL must schedule nothing.
        market.CallBrowser("");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        market.CallBrowser("https://example.com/campaign");
        // The scheduled PendingIntent must be one-shot and wrap an ACTION_VIEW of exactly the
        // given URL.
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue((shadowOf(operation).getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
        Intent view = shadowOf(operation).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/campaign", view.getDataString());
    }
}
