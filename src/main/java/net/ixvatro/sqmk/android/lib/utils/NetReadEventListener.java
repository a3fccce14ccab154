/*
 * Receives how many bytes were read, the expected total and the percentage.
 */
package net.ixvatro.sqmk.android.lib.utils;

/**
 * 読み込み進捗の通知.
 */
public interface NetReadEventListener {
    public void onProgress(long amount, long total, int percent);
}
