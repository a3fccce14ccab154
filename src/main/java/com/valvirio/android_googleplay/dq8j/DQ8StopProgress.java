package com.valvirio.android_googleplay.dq8j;

import android.view.View;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/**
 * Every reflection error is swallowed. A null or non-ProgressBar field leaves nothing to hide.
 */
public class DQ8StopProgress
    implements Runnable
{

    UnityPlayer mUnityPlayer;

    public DQ8StopProgress(UnityPlayer unityplayer)
    {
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
            if(obj != null && (obj instanceof ProgressBar))
            {
                ProgressBar progressbar = (ProgressBar)obj;
                // The bar stays attached to the view, so a later start can show it again.
                progressbar.setVisibility(View.GONE);
            }
        }
        catch(SecurityException securityexception) { }
        catch(NoSuchFieldException nosuchfieldexception) { }
        catch(IllegalArgumentException illegalargumentexception) { }
        catch(IllegalAccessException illegalaccessexception) { }
    }
}
