/*
 * Copies every asset under game/ into the directory that GameFiles.getDirectory gives for the game
 * package, on a new thread, and reports the share copied as a percentage. Progress and the end are
 * posted to a main-looper Handler, so the singleton's listener is read when each post runs. A
 * missing permission, an empty asset folder or any exception ends with ok false and a reason text.
 * Success is posted only after the last file is closed.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unpacks the game's files, the app's assets under game/, into the folder the game reads them from.
 * The copying runs on its own thread; the listener hears progress and the end on the UI thread.
 */
public class GameDataUnpacker
{

    /**
     * One instance serves the whole app, so the listener set last receives every later post,
     * including posts from a copy that is already running.
     */
    private static final GameDataUnpacker instance = new GameDataUnpacker();
    private UnpackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GameDataUnpacker getInstance()
    {
        return instance;
    }

    public GameDataUnpacker setListener(UnpackListener listener)
    {
        this.listener = listener;
        return this;
    }

    public void unpack(final Context context, boolean granted)
    {
        // Without permission no thread starts; the failure is still posted, so it arrives only
        // after the main looper runs.
        if(!granted)
        {
            end(false, "没有存储权限，无法解压游戏数据");
            return;
        }
        (new Thread(new Runnable() {

            public void run()
            {
                try
                {
                    copy(context.getAssets());
                }
                catch(Exception exception)
                {
                    com.dalmeria.a.a.DebugLog.d("InstallerActivity", (new StringBuilder("unpack failed:")).append(exception).toString());
                    end(false, (new StringBuilder("游戏数据解压失败：")).append(exception.getMessage()).toString());
                }
            }
        })).start();
    }

    private void copy(AssetManager assets)
        throws Exception
    {
        String names[] = assets.list("game");
        if(names == null || names.length == 0)
        {
            end(false, "没有找到游戏数据");
            return;
        }
        File dir = com.dalmeria.i.c.GameFiles.getDirectory(WelcomeActivity.GAME_PACKAGE);
        // An existing path that is not a directory makes mkdirs fail, so the copy stops with an
        // exception before any file is opened.
        if(!dir.isDirectory() && !dir.mkdirs())
            throw new Exception((new StringBuilder("cannot create ")).append(dir).toString());
        long total = Long.parseLong(I.getITotalSize());
        long copied = 0;
        // Starting at -1 makes the first chunk always report, even at 0%. For a total of 1,000,000
        // bytes, the first 65,536-byte chunk gives 6,553,600 / 1,000,000 = 6%.
        int reported = -1;
        byte buffer[] = new byte[65536];
        for(String name : names)
        {
            InputStream in = assets.open((new StringBuilder("game/")).append(name).toString());
            OutputStream out = new FileOutputStream(new File(dir, name));
            try
            {
                for(int n; (n = in.read(buffer)) >= 0;)
                {
                    out.write(buffer, 0, n);
                    copied += n;
                    // min caps the value at 100 when more bytes are copied than the total states.
                    int percent = (int)Math.min(100L, (copied * 100L) / total);
                    if(percent != reported)
                        progress(reported = percent);
                }
            }
            finally
            {
                in.close();
                out.close();
            }
        }
        end(true, null);
    }

    private void progress(final int percent)
    {
        handler.post(new Runnable() {

            public void run()
            {
                if(listener != null)
                    listener.onProgress(percent);
            }
        });
    }

    private void end(final boolean ok, final String reason)
    {
        handler.post(new Runnable() {

            public void run()
            {
                if(listener != null)
                    listener.onFinished(ok, reason);
            }
        });
    }
}
