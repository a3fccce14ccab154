/*
 * Builds its screen in code: a message line above a state button and a storage-permission button.
 * It listens for package added, removed and replaced broadcasts from onCreate until onDestroy.
 * updateState picks the state from the live permission check and from whether the game APK file
 * exists. The unpacker's callbacks and installGame move it on from there.
 */
package com.dalmeria.i.a;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The installer's screen: asks for storage, unpacks the game's files, hands the game's APK to the
 * system installer and starts the game once its package has arrived.
 * States (field state): 1 storage permission missing, 4 ready to unpack, 2 unpacking, 5 ready to
 * install, 3 installed.
 */
public class WelcomeActivity extends Activity
    implements UnpackListener
{

    static final String GAME_PACKAGE = "com.valvirio.android_googleplay.dq8";
    /**
     * Holds one of 1 to 5 as set through setState; any other value leaves the button blank.
     */
    int state;
    /**
     * In this class, only installGame sets it.
     */
    boolean installing;
    boolean unpacked;
    boolean unpackFailed;
    String unpackFailure;
    private TextView message;
    private Button stateButton;
    private Button storageButton;
    private PackageReceiver receiver;

    /**
     * Holds a default failure text until onFinished stores a reason.
     */
    public WelcomeActivity()
    {
        unpackFailure = "游戏数据解压失败，请重试";
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18F);
        message.setPadding(24, 24, 24, 24);
        stateButton = new Button(this);
        stateButton.setOnClickListener(new StateClickListener(this));
        storageButton = new Button(this);
        storageButton.setText("存储权限");
        storageButton.setOnClickListener(new StoragePermissionClickListener(this));
        layout.addView(message);
        layout.addView(stateButton);
        layout.addView(storageButton);
        setContentView(layout);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // Package broadcasts carry package: URIs, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        receiver = new PackageReceiver(this);
        registerReceiver(receiver, filter);
        updateState(true, true, true);
    }

    protected void onDestroy()
    {
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // The result arrays are ignored and the grant is read again from the permission check, so
        // null arrays are accepted.
        updateState(true, true, true);
    }

    static void setState(WelcomeActivity activity, int state)
    {
        activity.state = state;
        String word;
        switch(state)
        {
        case 1:
            word = "授予存储权限";
            break;
        case 2:
            word = "正在解压…";
            break;
        case 3:
            word = "开始游戏";
            break;
        case 4:
            word = "解压游戏数据";
            break;
        case 5:
            word = "安装游戏";
            break;
        default:
            word = "";
            break;
        }
        activity.stateButton.setText(word);
    }

    static void showMessage(WelcomeActivity activity, String text)
    {
        activity.message.setText(text);
    }

    static void askPermissions(WelcomeActivity activity, String permissions[])
    {
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * Storage read and write granted.
     */
    boolean hasStoragePermission()
    {
        return com.dalmeria.a.a.PermissionUtils.hasPermissions(this, new String[] {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        });
    }

    /**
     * Works the state out again from the permission and the unpacked files, as asked.
     */
    void updateState(boolean permission, boolean files, boolean show)
    {
        String text;
        // With permission false the permission check is skipped, and with files false the APK
        // check is skipped, so updateState(false, false, x) always ends in state 5 with unpacked
        // true.
        if(permission && !hasStoragePermission())
        {
            setState(this, 1);
            text = "安装游戏需要存储权限，请先授予存储权限";
        } else
        if(files && !com.dalmeria.i.c.GameFiles.isApkUnpacked(this, GAME_PACKAGE))
        {
            // The permission branch leaves unpacked as it was; only the other two branches set it.
            unpacked = false;
            setState(this, 4);
            text = "请解压游戏数据";
        } else
        {
            unpacked = true;
            setState(this, 5);
            text = "游戏数据已就绪，请安装游戏";
        }
        // With show false, only the state and the button change; the message stays.
        if(show)
            showMessage(this, text);
    }

    void refreshState()
    {
        updateState(true, true, true);
    }

    /**
     * Shows why, and goes back to unpacking.
     */
    void showUnpackFailure(String why)
    {
        showMessage(this, why);
        setState(this, 4);
    }

    /**
     * Hands the unpacked APK to the system installer.
     */
    void installGame()
    {
        installing = true;
        Intent intent = new Intent("android.intent.action.VIEW");
        // Points the view intent at packageName.apk inside the game directory, the same file
        // isApkUnpacked checks, typed as an Android package archive.
        intent.setDataAndType(Uri.fromFile(new File(com.dalmeria.i.c.GameFiles.getDirectory(GAME_PACKAGE), GAME_PACKAGE + ".apk")), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onProgress(int percent)
    {
        // Every progress post sets the state back to 2, so the button reads as unpacking while
        // copying runs.
        setState(this, 2);
        showMessage(this, (new StringBuilder("正在解压游戏数据… ")).append(percent).append("%").toString());
    }

    public void onFinished(boolean ok, String reason)
    {
        // unpacked comes from the APK file on disk rather than from ok.
        unpacked = com.dalmeria.i.c.GameFiles.isApkUnpacked(this, GAME_PACKAGE);
        unpackFailed = !ok;
        if(!ok)
            unpackFailure = reason;
        // State 5 is set whether or not the copy succeeded; unpackFailed and unpackFailure record
        // a failure, and the failure text replaces the message.
        setState(this, 5);
        showMessage(this, ok ? "游戏数据已就绪，请安装游戏" : unpackFailure);
    }
}
