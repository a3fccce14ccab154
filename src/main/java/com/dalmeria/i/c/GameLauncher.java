/*
 * Starts a package's launch activity, as the package manager gives it, in a new task.
 */
package com.dalmeria.i.c;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an installed package.
 */
public class GameLauncher
{

    public static void launch(Context context, String packageName)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        com.dalmeria.a.a.DebugLog.d("InstallerActivity", (new StringBuilder("launch:")).append(intent).toString());
        // A package with no launch intent, or one not installed, is logged as null and nothing
        // starts.
        if(intent == null)
            return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
