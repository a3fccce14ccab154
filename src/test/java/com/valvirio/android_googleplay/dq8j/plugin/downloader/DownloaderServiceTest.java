/*
 * Checks ObbTools.useObb against the game's resource settings, and DownloaderService started as
 * the game starts it, then run by hand as Android would. The static isEnd and getResultCode carry
 * each run's outcome. With the main expansion file present, a run ends at once in success. Without
 * it, the run hands off to UnityDownloaderService and ends in a download failure once the looper
 * delivers the refusal. The last test maps each downloader state to a result code, some depending
 * on the external storage state.
 */
package com.valvirio.android_googleplay.dq8j.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The expansion files, through ObbTools and DownloaderService with the downloader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
    Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the service as the game does, then runs it as Android would; its messages wait for the looper. */
    ServiceController<DownloaderService> run(String activityName) {
        // The extra names the Activity class the service is given; a name with no matching class
        // makes the run fail at once.
        Intent intent = new Intent(activity, DownloaderService.class).putExtra("unityplayer.Activity", activityName);
        // startService must report success and leave the run unfinished; only the Intent it queued
        // is then taken from the application.
        assertTrue(DownloaderService.startService(activity, intent));
        assertFalse(DownloaderService.isEnd());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric does not run started services by itself, so the queued Intent builds and
        // creates the service, and onStartCommand is called directly with flags 0 and start id 1.
        ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        return service;
    }

    @Test
    public void useObbReadsTheGamesSettings() {
        assertTrue(ObbTools.useObb(activity));
        // A wrapper whose resources are the system's, not the app's, lacks the game's settings, so
        // useObb must answer false.
        assertFalse(ObbTools.useObb(new ContextWrapper(activity) {
            public Resources getResources() {
                return Resources.getSystem();
            }
        }));
    }

    @Test
    public void withTheExpansionFileTheRunSucceeds() throws Exception {
        String pkg = activity.getPackageName();
        // Follows the pattern Android/obb/<package>/main.<version>.<package>.obb with version 1;
        // with this file present the run must finish inside onStartCommand and the service must
        // stop itself.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        ServiceController<DownloaderService> service = run(activity.getClass().getName());
        assertTrue(DownloaderService.isEnd());
        assertEquals(DownloaderService.RESULT_SUCCESS, DownloaderService.getResultCode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(obb.delete());
    }

    @Test
    public void withoutItTheLicenceRefusalEndsInADownloadFailure() {
        run(activity.getClass().getName());
        // Without the file the service hands the download to UnityDownloaderService, the next
        // service started.
        assertEquals(UnityDownloaderService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(DownloaderService.isEnd());
        // The outcome arrives through queued messages, so isEnd stays false until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloaderService.isEnd());
        assertEquals(DownloaderService.RESULT_FAILED_DOWNLOAD, DownloaderService.getResultCode());
    }

    @Test
    public void onCompletedEndsARunningDownloadInSuccess() {
        ServiceController<DownloaderService> service = run(activity.getClass().getName());
        // onCompleted marks the run ended at once; the result is read only after destroy and an
        // idle, and must still be success.
        ObbTools.onCompleted();
        assertTrue(DownloaderService.isEnd());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloaderService.RESULT_SUCCESS, DownloaderService.getResultCode());
    }

    @Test
    public void anUnknownActivityEndsInADownloadFailure() {
        run("com.example.NoSuchActivity");
        assertTrue(DownloaderService.isEnd());
        assertEquals(DownloaderService.RESULT_FAILED_DOWNLOAD, DownloaderService.getResultCode());
    }

    @Test
    public void statesMapToResultCodes() {
        // States are fed straight to the service's client callback; DOWNLOADING is not an end.
        DownloaderService service = run(activity.getClass().getName()).get();
        service.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertFalse(DownloaderService.isEnd());
        service.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
        assertEquals(DownloaderService.RESULT_FAILED_CONNECTION, DownloaderService.getResultCode());
        // The same storage states map differently by storage mount state: mounted gives
        // SDCARD_MOUNT for unavailable and SDCARD_FULL for full, while read-only gives
        // SDCARD_WRITE for unavailable and SDCARD_MOUNT for full.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        assertEquals(DownloaderService.RESULT_FAILED_SDCARD_MOUNT, DownloaderService.getResultCode());
        service.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_SDCARD_FULL);
        assertEquals(DownloaderService.RESULT_FAILED_SDCARD_FULL, DownloaderService.getResultCode());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        service.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        assertEquals(DownloaderService.RESULT_FAILED_SDCARD_WRITE, DownloaderService.getResultCode());
        service.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_SDCARD_FULL);
        assertEquals(DownloaderService.RESULT_FAILED_SDCARD_MOUNT, DownloaderService.getResultCode());
    }
}
