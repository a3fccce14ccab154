package com.dalmeria.i.c;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the game's files are unpacked: the folder the game reads its expansion files from.
 */
public class GameFiles
{

    public static File getDirectory(String packageName)
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    }

    /**
     * True when the game's APK, packageName.apk, has been unpacked.
     */
    public static boolean isApkUnpacked(Context context, String packageName)
    {
        return (new File(getDirectory(packageName), packageName + ".apk")).isFile();
    }
}
