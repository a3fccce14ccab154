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
 * States in c_2: 1 storage permission missing, 4 ready to unpack, 2 unpacking, 5 ready to install,
 * 3 installed.
 */
public class WelcomeActivity extends Activity
    implements d
{

    static final String y = "com.valvirio.android_googleplay.dq8";
    Activity v;
    int c_2;
    boolean C;
    boolean D;
    boolean E;
    String z;
    private TextView message;
    private Button stateButton;
    private Button storageButton;
    private PackageReceiver receiver;

    public WelcomeActivity()
    {
        v = this;
        z = "游戏数据解压失败，请重试";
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
        filter.addDataScheme("package");
        receiver = new PackageReceiver(this);
        registerReceiver(receiver, filter);
        a(true, true, true);
    }

    protected void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        a(true, true, true);
    }

    static void access$3000(WelcomeActivity a, int state)
    {
        a.c_2 = state;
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
        a.stateButton.setText(word);
    }

    static void access$3100(WelcomeActivity a, String text)
    {
        a.message.setText(text);
    }

    static void access$3200(WelcomeActivity a, String permissions[])
    {
        ActivityCompat.requestPermissions(a, permissions, 1);
    }

    /**
     * Storage read and write granted.
     */
    boolean d()
    {
        return com.dalmeria.a.a.c.a(v, new String[] {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        });
    }

    /**
     * Works the state out again from the permission and the unpacked files, as asked.
     */
    void a(boolean permission, boolean files, boolean show)
    {
        String text;
        if(permission && !d())
        {
            access$3000(this, 1);
            text = "安装游戏需要存储权限，请先授予存储权限";
        } else
        if(files && !com.dalmeria.i.c.b.b(v, y))
        {
            D = false;
            access$3000(this, 4);
            text = "请解压游戏数据";
        } else
        {
            D = true;
            access$3000(this, 5);
            text = "游戏数据已就绪，请安装游戏";
        }
        if(show)
            access$3100(this, text);
    }

    void g()
    {
        a(true, true, true);
    }

    /**
     * Shows why, and goes back to unpacking.
     */
    void a(String why)
    {
        access$3100(this, why);
        access$3000(this, 4);
    }

    /**
     * Hands the unpacked APK to the system installer.
     */
    void k()
    {
        C = true;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(com.dalmeria.i.c.b.a(y), y + ".apk")), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void a(int percent)
    {
        access$3000(this, 2);
        access$3100(this, (new StringBuilder("正在解压游戏数据… ")).append(percent).append("%").toString());
    }

    public void a(boolean ok, String reason)
    {
        D = com.dalmeria.i.c.b.b(v, y);
        E = !ok;
        if(!ok)
            z = reason;
        access$3000(this, 5);
        access$3100(this, ok ? "游戏数据已就绪，请安装游戏" : z);
    }
}
