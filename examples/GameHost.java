/*
 * Plays the Unity engine's side inside a Robolectric test. It builds a plain Activity, puts a
 * UnityPlayer in it, then calls each plug-in in turn and prints what each one returns. Between
 * steps, idle() runs whatever the main looper has queued. printSent() prints the sent messages
 * found under the Unity log tag and then clears the log, so each print shows only the messages of
 * the step before it. Where Android or the device would act, the test acts itself: it clicks
 * dialog buttons, sends the battery broadcast and starts the downloader service by hand.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.valvirio.android_googleplay.dq8j.DQ8RuntimePermission;
import com.valvirio.android_googleplay.dq8j.DQ8StartProgress;
import com.valvirio.android_googleplay.dq8j.DQ8StopProgress;
import com.valvirio.android_googleplay.dq8j.battery.BatteryAPIAndroid;
import com.valvirio.android_googleplay.dq8j.plugin.SQEXMarketEx;
import com.valvirio.android_googleplay.dq8j.plugin.downloader.DownloaderService;
import com.valvirio.android_googleplay.dq8j.plugin.downloader.ObbTools;
import com.valvirio.android_googleplay.dq8j.quitdialog.QuitDialog;

import java.io.File;

import net.ixvatro.sqmk.android.lib.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: an Activity holding the UnityPlayer, whose scripts call each plug-in and read
 * what comes back. Run: mvn -q test -Pexamples -Dtest=GameHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {

    /**
     * Runs every task posted to the main looper, so handlers, broadcast receivers and dialog
     * callbacks queued by the plug-ins have run before the next print.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only log lines under the Unity tag that contain a parenthesis count as sent messages;
     * clearing the log afterwards keeps the next call from printing them again.
     */
    static void printSent() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains("(")) {
                System.out.println("  UnitySendMessage " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);

        DQ8RuntimePermission.Init(activity);
        System.out.println("storage granted: " + DQ8RuntimePermission.IsPermissionGrantedWriteExternalStorage()
                + ", cannot request: " + DQ8RuntimePermission.IsCannotRequestPermissionWriteExternalStorage());
        System.out.println("accounts granted: " + DQ8RuntimePermission.IsPermissionGrantedGetAccounts());
        DQ8RuntimePermission.CheckPermissionWriteExternalStorage();
        // Robolectric records the permission request instead of showing it; the shadow's last
        // request lists the permissions that CheckPermissionWriteExternalStorage asked for.
        System.out.println("asked for: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        DQ8RuntimePermission.ShowCannotWriteStorageDialog("JPN", "PermissionFlow", "OnStorageDenied");
        // The latest AlertDialog is taken as the one the call above opened; clicking its positive
        // button and idling lets any reply reach printSent.
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(permission).getMessage());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        printSent();

        activity.runOnUiThread(new DQ8StartProgress(player));
        // runOnUiThread runs the Runnable at once because the test is already on the UI thread, so
        // this check sees its effect; visibility 0 is View.VISIBLE, read on the player's first
        // child.
        System.out.println("spinner shown: " + (player.getChildAt(0).getVisibility() == 0));
        activity.runOnUiThread(new DQ8StopProgress(player));
        System.out.println("spinner shown after stop: " + (player.getChildAt(0).getVisibility() == 0));

        // The receiver is registered before the broadcast is sent; a broadcast sent earlier would
        // not reach it.
        BatteryAPIAndroid.Regist(activity);
        // the device's part: a battery broadcast
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Broadcast delivery is queued on the main looper, so the level and status are read only
        // after idling.
        idle();
        System.out.println("battery: level " + BatteryAPIAndroid.GetBatteryLevel() + ", status " + BatteryAPIAndroid.GetBatteryStatus());

        System.out.println("useObb: " + ObbTools.useObb(activity));
        // The intent names DownloaderService and carries the activity's class name under the key
        // unityplayer.Activity.
        Intent download = new Intent(activity, DownloaderService.class).putExtra("unityplayer.Activity", activity.getClass().getName());
        System.out.println("downloader started: " + DownloaderService.startService(activity, download));
        // Android's part: run the service that was started
        Robolectric.buildService(DownloaderService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The result code is read only after StubServer.await sees DownloaderService.isEnd turn
        // true.
        StubServer.await(DownloaderService::isEnd);
        System.out.println("expansion files: result code " + DownloaderService.getResultCode()
                + (DownloaderService.getResultCode() == DownloaderService.RESULT_FAILED_DOWNLOAD ? " (download failed: the licence check refused)" : ""));

        // try-with-resources closes the stub server once the campaign calls are done.
        try (StubServer server = new StubServer("YOUR_SQEX_MARKET_KEY")) {
            // Giving the market object server.domain sends its requests to the stub server.
            SQEXMarketEx market = new SQEXMarketEx(activity, server.domain);
            System.out.println("campaign library " + market.GetLibVersion());
            // The request is started here, and its result is read only after IsEndGetCampaignInfo
            // reports true.
            market.StartGetCampaignInfo();
            StubServer.await(market::IsEndGetCampaignInfo);
            SQEXMarketEx.CampaignInfo info = market.GetCampaignInfo();
            System.out.println("campaigns (error " + market.GetError() + "): " + info.GetCount());
            // Indexes run from 0 to GetCount() - 1; with a count of 0, nothing is listed.
            for (int i = 0; i < info.GetCount(); i++) {
                System.out.println("  " + info.GetCampaignId(i) + " " + info.GetCampaignName(i) + ", until " + info.GetEndDate(i));
            }
        }

        QuitDialog.Create();
        QuitDialog.RegistActivity(activity);
        QuitDialog.SetLabel("Quit", "Leave the adventure?", "Yes", "No");
        QuitDialog.SetTarget("QuitDialogFlow");
        int id = QuitDialog.OpenQuitDialog();
        // The dialog is shown through the main looper, so it is fetched only after idling.
        idle();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("quit dialog " + id + " open: " + quit.isShowing());
        // The activity's window is drawn first and the dialog's window is centred over it, into
        // target/game.png.
        Screenshot.save(new File("target/game.png"), activity.getWindow().getDecorView(), quit.getWindow().getDecorView());
        // The positive button is clicked, and the looper is idled before printSent, so whatever
        // the click queues has run and can be printed.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        printSent();
    }
}
