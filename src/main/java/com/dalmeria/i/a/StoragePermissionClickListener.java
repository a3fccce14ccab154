/*
 * Click handler tied to one WelcomeActivity: each click asks PermissionUtils whether the read and
 * write external storage permissions are held and, if not, has WelcomeActivity.askPermissions
 * request both together; once they are held, clicks do nothing.
 */
package com.dalmeria.i.a;

import android.view.View;

class StoragePermissionClickListener
    implements android.view.View.OnClickListener
{

    StoragePermissionClickListener(WelcomeActivity welcomeactivity)
    {
        activity = welcomeactivity;
    }

    public void onClick(View view)
    {
        // Ask for the storage permissions only when they are not granted yet
        if(!com.dalmeria.a.a.PermissionUtils.hasPermissions(activity, new String[] {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        }))
            WelcomeActivity.askPermissions(activity, new String[] {
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
            });
    }

    final WelcomeActivity activity;
}
