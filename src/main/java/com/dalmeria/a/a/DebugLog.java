/*
 * Sends debug text to android.util.Log.d under the given tag, unchanged.
 */
package com.dalmeria.a.a;

import android.util.Log;

/**
 * Debug log.
 */
public class DebugLog
{

    public static void d(String tag, String text)
    {
        Log.d(tag, text);
    }
}
