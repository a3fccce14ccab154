package com.dalmeria.i.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Logs every action and package name it receives before it filters down to the game package held
 * in GAME_PACKAGE.
 */
public class PackageReceiver extends BroadcastReceiver
{

    public PackageReceiver(WelcomeActivity welcomeactivity)
    {
        activity = welcomeactivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        com.dalmeria.a.a.DebugLog.d("InstallerActivity", (new StringBuilder("PackageReceiver action:")).append(action).toString());
        String packageName = intent.getData().getSchemeSpecificPart();
        com.dalmeria.a.a.DebugLog.d("InstallerActivity", (new StringBuilder("PackageReceiver packageName:")).append(packageName).toString());
        // Only react to broadcasts about the game package
        if(!packageName.equals(WelcomeActivity.GAME_PACKAGE))
            return;
        // Only a newly added game package changes anything: installing is cleared, the success
        // text is shown and state 3 is set. Removed and replaced actions are compared but have no
        // effect.
        if("android.intent.action.PACKAGE_ADDED".equals(action))
        {
            activity.installing = false;
            WelcomeActivity.showMessage(activity, "您已成功安装游戏，祝您游戏愉快~");
            WelcomeActivity.setState(activity, 3);
        } else
        if(!"android.intent.action.PACKAGE_REMOVED".equals(action))
            "android.intent.action.PACKAGE_REPLACED".equals(action);
    }

    final WelcomeActivity activity;
}
