/*
 * Drives WelcomeActivity through Robolectric the way a user would. It clicks the screen's buttons,
 * grants storage through the shadow application, waits for the unpacker thread and sends package
 * broadcasts, then checks the state, flags, messages and started intents. A TextWatcher on the
 * message view records every text shown, so short-lived progress texts can still be checked after
 * the unpack ends.
 */
package com.dalmeria.i.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private WelcomeActivity activity;
    private final List<String> shown = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((TextView) screen().getChildAt(0)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The content view's first child is the layout built in onCreate; its children 0, 1 and 2 are
     * the message, the state button and the storage button, in the order they were added.
     */
    private ViewGroup screen() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String text() {
        return ((TextView) screen().getChildAt(0)).getText().toString();
    }

    private void clickState() {
        screen().getChildAt(1).performClick();
    }

    private void grantStorage() {
        screen().getChildAt(2).performClick();
        // The request must list write second, after read.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Robolectric neither grants permissions nor calls back on its own, so the test grants
        // both and delivers the result by hand; the null arrays pass because the activity ignores
        // them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, null, null);
    }

    /** Clicks the state button in 4 and waits for the unpacking to end. */
    private void unpack() throws InterruptedException {
        clickState();
        // onFinished sets 5 on success and on failure alike, so this wait ends either way.
        StubServer.await(() -> activity.state == 5);
    }

    private void broadcast(String action, String pkg) {
        activity.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsTheGameFromPermissionToLaunch() throws Exception {
        assertEquals(1, activity.state);
        assertEquals("授予存储权限", ((Button) screen().getChildAt(1)).getText().toString());
        grantStorage();
        assertEquals(4, activity.state);

        unpack();
        // 0% should be among the shown texts because the first progress report always fires.
        assertTrue(shown.toString(), shown.contains("正在解压游戏数据… 0%"));
        assertTrue(activity.unpacked);
        File dir = com.dalmeria.i.c.GameFiles.getDirectory(WelcomeActivity.GAME_PACKAGE);
        assertTrue(new File(dir, "main.1." + WelcomeActivity.GAME_PACKAGE + ".obb").isFile());

        clickState();
        assertTrue(activity.installing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(dir, WelcomeActivity.GAME_PACKAGE + ".apk").getPath(), install.getData().getPath());

        // Adding the game package should clear installing, move the state to 3 and show the
        // success message.
        broadcast(Intent.ACTION_PACKAGE_ADDED, WelcomeActivity.GAME_PACKAGE);
        assertFalse(activity.installing);
        assertEquals(3, activity.state);
        assertEquals("您已成功安装游戏，祝您游戏愉快~", text());

        clickState();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.GAME_PACKAGE, launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void otherPackagesAndRemovalsChangeNothing() throws Exception {
        grantStorage();
        unpack();
        clickState();
        // Neither a package added under another name nor the removal of the game package may
        // change installing or the state.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, WelcomeActivity.GAME_PACKAGE);
        assertTrue(activity.installing);
        assertEquals(5, activity.state);
    }

    @Test
    public void aFailedUnpackShowsWhyAndGoesBackToUnpacking() throws Exception {
        grantStorage();
        File dir = com.dalmeria.i.c.GameFiles.getDirectory(WelcomeActivity.GAME_PACKAGE);
        // A plain file where the game directory should be makes mkdirs fail, so the copy throws
        // and the failure path runs.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        unpack();
        assertTrue(activity.unpackFailed);
        assertTrue(text(), text().startsWith("游戏数据解压失败"));
        // After a failed unpack the state still reads 5; the click should take it back to 4.
        clickState();
        assertEquals(4, activity.state);

        assertTrue(dir.delete());
        unpack();
        assertTrue(activity.unpacked);
        // A wrapper that returns the system's assets leaves game/ empty, so the unpacker takes its
        // no-data failure.
        GameDataUnpacker.getInstance().setListener(activity).unpack(new ContextWrapper(activity) {
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }, true);
        StubServer.await(() -> activity.unpackFailed);
        assertEquals("没有找到游戏数据", text());
        clickState();
        // A click in this state should keep the no-data message and state 4.
        assertEquals("没有找到游戏数据", text());
        assertEquals(4, activity.state);
    }

    @Test
    public void withoutStorageTheUnpackerRefuses() {
        // With granted false no thread starts, and idling delivers the posted failure.
        GameDataUnpacker.getInstance().setListener(activity).unpack(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.unpackFailed);
        assertEquals("没有存储权限，无法解压游戏数据", text());
    }
}
