package com.dalmeria.a.a;

import android.util.Log;

/**
 * Debug log.
 */
public class b
{

    public static void a(String tag, String text)
    {
        Log.d(tag, text);
    }
}
