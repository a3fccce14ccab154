/*
 * Scans the bundled settings asset line by line to decide whether expansion files are in use, and
 * returns false if the file is absent or unreadable. It also forwards a copy-completed notice to
 * DownloaderService.
 */
package com.valvirio.android_googleplay.dq8j.plugin.downloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * OBB機能利用チェック.
 */
public class ObbTools {

    /** ログ出力時のタグ.  */
	private static final String TAG = "Unity";

	/**
	 * OBB機能を利用するかどうかをAndroidリソースのAssetsから読み込み判定する.
	 * @param context コンテキスト
	 * @return true=OBB拡張利用, false=OBB拡張非利用
	 */
	public static boolean useObb(Context context) {
		
		AssetManager assets = context.getResources().getAssets();
		BufferedReader reader = null;
		
		try 
		{
			//settings.xmlから"useObb"設定を読み込む.
			InputStream stream = assets.open("bin/Data/settings.xml");
			reader = new BufferedReader(new InputStreamReader(stream));
			String lineDat = null;
			
			while ((lineDat = reader.readLine()) != null) {
				
				// The match is per line and case-sensitive, so a line like <useObb>True</useObb>
				// returns true but "true" does not.
				if ((lineDat.indexOf("useObb") >= 0)
						&& (lineDat.indexOf("True") >= 0)) {
					//文字列にuseObbがあり、Trueが含まれていれば利用する
					return true;
				}
			}
			
		} 
		catch (IOException e) 
		{
			// A missing asset or a read error falls through to the default of false.
			Log.d(TAG, "File Not Found");
			
		} 
		finally 
		{
			// The reader is null when open failed. The finally block still closes it when the loop
			// returns true early.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					//どうしようもない
				}
			}
		}

		//デフォルトはObb機能は利用しない.
		return false;
	}

    /** コピー完了時. */
    public static void onCompleted() {
        DownloaderService.onCompleted();
    }
}
