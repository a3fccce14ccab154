/*
 * Stand-in for Google Play's expansion-file downloader library, which is not served by any registry
 * here. See DownloaderClientMarshaller for what the stand-in does.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
