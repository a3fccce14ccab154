package com.dalmeria.i.a;

/**
 * Hears the unpacking of the game's files, on the UI thread.
 */
public interface d
{

    /**
     * percent of I.getITotalSize() copied so far.
     */
    public abstract void a(int percent);

    /**
     * The end: ok, or the reason it failed.
     */
    public abstract void a(boolean ok, String reason);
}
