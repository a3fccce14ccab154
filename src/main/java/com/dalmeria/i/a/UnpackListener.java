package com.dalmeria.i.a;

/**
 * Hears the unpacking of the game's files, on the UI thread.
 */
public interface UnpackListener
{

    /**
     * percent of I.getITotalSize() copied so far.
     */
    public abstract void onProgress(int percent);

    /**
     * The end: ok, or the reason it failed.
     */
    public abstract void onFinished(boolean ok, String reason);
}
