/*
 * Stand-in for Google Play's expansion-file downloader library, which is not served by any registry
 * here. The proxy sends the client's calls to the download service's Messenger; that service side
 * runs the licence check, which in this stand-in always refuses (see DownloaderClientMarshaller).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    static final int MSG_SET_DOWNLOAD_FLAGS = 20;
    static final int MSG_CLIENT_UPDATED = 21;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void setDownloadFlags(int flags) {
                send(service, Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(service, Message.obtain(null, MSG_CLIENT_UPDATED, clientMessenger));
            }
        };
    }

    /** The download service's side: a new client hears the outcome of the licence check. */
    static Messenger serviceMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CLIENT_UPDATED && !licensed()) {
                    send((Messenger) msg.obj, Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED,
                            IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
                }
            }
        });
    }

    /** Google Play's licence server cannot be reached from here: the check always refuses. */
    private static boolean licensed() {
        return false;
    }

    static void send(Messenger to, Message msg) {
        try {
            to.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
