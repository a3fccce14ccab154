/*
 * Stand-in for Unity's expansion-file download service. The downloader stand-in starts it when the
 * expansion file is missing; the work of that download (the licence check, which refuses) is done
 * by the stand-in in com.google.android.vending.expansion.downloader.
 */
package com.unity3d.plugin.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UnityDownloaderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
