/*
 * Shows a spinner on a UnityPlayer by reading its private field "J" through reflection: a
 * ProgressBar already stored there is reused, otherwise a small indeterminate one is created,
 * centred, added to the player and written back into the field so later runs and DQ8StopProgress
 * find it. The bar is then made visible and brought to the front. It changes views, so it has to
 * run on the UI thread.
 */
package com.valvirio.android_googleplay.dq8j;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class DQ8StartProgress
    implements Runnable
{

    UnityPlayer mUnityPlayer;

    public DQ8StartProgress(UnityPlayer unityplayer)
    {
        Log.d("Unity", "DQ8StartProgress");
        mUnityPlayer = unityplayer;
    }

    public void run()
    {
        try
        {
            // "J" is the UnityPlayer field holding its progress bar
            Field field = mUnityPlayer.getClass().getDeclaredField("J");
            field.setAccessible(true);
            Object obj = field.get(mUnityPlayer);
            ProgressBar progressbar;
            // instanceof is false for null, so a null or non-ProgressBar value both lead to
            // creating a new bar.
            if(obj != null && (obj instanceof ProgressBar))
                progressbar = (ProgressBar)obj;
            else
                progressbar = null;
            Log.d("Unity", progressbar == null ? "pb == null" : "pb != null");
            if(progressbar == null)
            {
                progressbar = new ProgressBar(UnityPlayer.currentActivity, null, android.R.attr.progressBarStyleSmall);
                progressbar.setIndeterminate(true);
                // A small centred spinner.
                progressbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                mUnityPlayer.addView(progressbar);
            }
            // Also written back when the bar was reused, which leaves the field unchanged in that
            // case.
            field.set(mUnityPlayer, progressbar);
            progressbar.setVisibility(View.VISIBLE);
            mUnityPlayer.bringChildToFront(progressbar);
        }
        catch(SecurityException securityexception)
        {
            // Reflection failures are only printed; if the field is missing, no bar is shown.
            securityexception.printStackTrace();
        }
        catch(NoSuchFieldException nosuchfieldexception)
        {
            nosuchfieldexception.printStackTrace();
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            illegalargumentexception.printStackTrace();
        }
        catch(IllegalAccessException illegalaccessexception)
        {
            illegalaccessexception.printStackTrace();
        }
    }
}
