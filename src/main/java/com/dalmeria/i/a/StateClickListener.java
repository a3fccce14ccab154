package com.dalmeria.i.a;

import android.view.View;

class StateClickListener
    implements android.view.View.OnClickListener
{

    StateClickListener(WelcomeActivity welcomeactivity)
    {
        activity = welcomeactivity;
    }

    public void onClick(View view)
    {
        // Action depends on the current state of the welcome screen
        switch(activity.state)
        {
        // Any state not listed, such as 0 or 2, makes the click do nothing.
        default:
            break;

        // State 5 has three outcomes. If the files are not unpacked, the state is worked out
        // again. If unpacking failed or either check fails, the failure is shown. Otherwise the
        // message is cleared and the game is installed.
        case 5:
            if(!activity.unpacked)
            {
                activity.updateState(true, true, true);
                break;
            }
            if(activity.unpackFailed || !activity.hasStoragePermission() || !com.dalmeria.i.c.GameFiles.isApkUnpacked(activity, WelcomeActivity.GAME_PACKAGE))
            {
                activity.showUnpackFailure(activity.unpackFailure);
                break;
            }
            WelcomeActivity.showMessage(activity, null);
            activity.installGame();
            break;

        case 1:
            activity.refreshState();
            break;

        case 3:
            com.dalmeria.i.c.GameLauncher.launch(activity, WelcomeActivity.GAME_PACKAGE);
            break;

        case 4:
            GameDataUnpacker.getInstance().setListener(activity).unpack(activity, activity.hasStoragePermission());
            break;
        }
    }

    final WelcomeActivity activity;
}
