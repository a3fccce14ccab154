/*
 * Stand-in for Google Play's expansion-file downloader library, which is not served by any registry
 * here. See DownloaderClientMarshaller for what the stand-in does.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
