package com.dalmeria.a.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Permission checks.
 */
public class c
{

    /**
     * True when every given permission is granted.
     */
    public static boolean a(Context context, String permissions[])
    {
        for(String permission : permissions)
            if(ContextCompat.checkSelfPermission(context, permission) != 0)
                return false;
        return true;
    }
}
