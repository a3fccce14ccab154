/*
 * Stand-in for Google Play's expansion-file downloader library, which is not served by any registry
 * here. See DownloaderClientMarshaller for what the stand-in does.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
