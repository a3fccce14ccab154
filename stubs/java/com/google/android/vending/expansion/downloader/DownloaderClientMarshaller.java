/*
 * Stand-in for Google Play's expansion-file downloader library, which is not served by any registry
 * here. startDownloadServiceIfRequired looks for the main expansion file where Google Play puts it,
 * <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb. When it is missing, the
 * given service is started and a connected client is told the download's state through Messengers
 * on the main looper. Finding the file to download needs Google Play's licence check, which cannot
 * be had: the stand-in's check always refuses, so the client hears STATE_FAILED_UNLICENSED and
 * nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_SERVICE_CONNECTED = 10;
    static final int MSG_STATE_CHANGED = 11;
    static final int MSG_PROGRESS = 12;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        String pkg = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb");
        if (obb.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            private boolean mConnected;
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (!mConnected) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_SERVICE_CONNECTED:
                            client.onServiceConnected((Messenger) msg.obj);
                            break;
                        case MSG_STATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_PROGRESS:
                            client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                            break;
                    }
                }
            });

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                mConnected = true;
                DownloaderServiceMarshaller.send(mMessenger,
                        Message.obtain(null, MSG_SERVICE_CONNECTED, DownloaderServiceMarshaller.serviceMessenger()));
            }

            public void disconnect(Context c) {
                mConnected = false;
            }
        };
    }
}
