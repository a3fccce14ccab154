/*
 * Static helpers for an Android app that share no state and can be called in any order. They open
 * a URL in a browser after a short delay, copy a stream up to a byte marker, read a stream into a
 * string, build hex MD5 and SHA-256 digests, parse dates and draw random numbers. Most of them
 * catch their own exceptions and then return, or give an empty string or null.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

/**
 * 汎用クラス.
 *
 */
public class Misc {
	private static Boolean sIsDebugBuild;

	/**
	 * デバッグ versionコードかどうかを返します.
	 * 
	 * @param tActivity versionコードを取得するコンテキスト
	 * @param iMark デバッグ versionコードの印となる3桁のint値
	 * @return true:デバッグ false:リリース
	 */
	public static Boolean isDebugBuild(Context tActivity, int iMark) {
		// Returns false whatever context and mark are passed, so callers always see a release
		// build.
		return false;
	}
	
	public static final void callBrowser(Context context, String url) {
		try {
			if (url == null || url.equals("")) {
				return;
			}
			
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	
	        Intent call = new Intent();
	        call.setAction("android.intent.action.VIEW");
	        call.setData(Uri.parse(url));

			// The activity is started by a pending intent fired from the alarm, outside any
			// activity's task, so the new-task flag is needed.
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, call, PendingIntent.FLAG_ONE_SHOT);
				
			// The browser opens about 500 ms later, timed on the elapsed-realtime clock, which
			// does not wake the device.
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pendingIntent);
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(null, e);
		}
	}

	/**
	 * Reads until the last seek-length bytes equal seek encoded in charset, which leaves in just
	 * past the marker. When out is not null, every byte read, marker included, is written to it.
	 * For seek "AB" and input "xxAB..", the window goes "xx", "xA", "AB" and out gets "xxAB". End
	 * of stream or an IOException stops quietly.
	 */
	public static final void skipTo(OutputStream out, InputStream in, String seek, String charset) {
		byte[] abySeek = null;
		
		if (seek == null) {
			return;
		}
		
		try {
			abySeek = seek.getBytes( charset);
		} catch (UnsupportedEncodingException e) {
		}
		
		if (abySeek == null) {
			return;
		}
		
		int 		size = abySeek.length;
		byte[] 		buff = new byte[size];
		
		try {
			in.read(buff);
			
			if (out != null) {
				out.write(buff);
			}
				
			while (!Arrays.equals(abySeek, buff)) {
				int b = in.read();
				
				if (b < 0) {
					return;
				}
				
				int i;
				
				for (i = 1; i < size; i++) {
					buff[i-1] = buff[i];
				}
				
				buff[i-1] = (byte)b;
				
				if (out != null) {
					out.write(buff[i-1]);
				}
			}
		} catch (IOException e1) {
		}
	}              
	
	public static final String inputStreamToString(InputStream in,String encoding) {
		String ret = "";
		
        byte[] data = new byte[1024];
        int size = 0;
        try {

        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads 1024-byte chunks until read returns a negative count. If anything throws, ret
            // stays the empty string.
            while(0 <= (size = in.read(data))) {
                baos.write(data, 0, size);
            }
            ret = baos.toString(encoding);
        } catch(Exception e) {
        	// TODO 例外処理
        }

		return ret;
	}
	
	/**
	 * Finishes the digest and writes each byte as two lowercase hex digits. For example, 0x0A
	 * becomes "a" and is padded to "0a", and byte -1 masks to 255 and gives "ff".
	 */
	private static final String digestToHex(MessageDigest md) {
		StringBuilder result = new StringBuilder();
		byte[] digest = md.digest();

		for (int i = 0; i < digest.length; i++) {
			String tmpStr = Integer.toHexString(0xFF & digest[i]);
			if (tmpStr.length() < 2) {
				tmpStr = "0" + tmpStr;
			}
			result.append(tmpStr);
		}
		
		return result.toString();
	}

	public static final String getMD5(InputStream in)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte buff[] = new byte[512];
		int size;

		while (0 <= (size = in.read(buff, 0, buff.length))) {
			md.update(buff, 0, size);
		}

		return digestToHex(md);
	}
	
	public static final String getMD5(String str)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// ISO-8859-1 gives one byte per character below U+0100, and any other character becomes
		// '?'.
		md.update(str.getBytes("ISO-8859-1"));
		return digestToHex(md);
	}
	
	public static final String getSHA256(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(str.getBytes("ISO-8859-1"));
			
			return digestToHex(md);
		}
		catch (Exception e) {
			// TODO: handle exception
		}
		
		return null;
	}
	
	public static final String getSHA256ForLegacyOSVer(String str) {
		try {
			MessageDigest md 	= MessageDigest.getInstance("SHA-256");

			byte[] data			= str.getBytes("Shift_JIS"); 
			
			
			/*
				Shift_JIS の ASCII 以外の文字を '?' に置き換えてからハッシュ化します。
			*/
			ByteArrayOutputStream 	buff 	= new ByteArrayOutputStream();
			
			
			// Bytes 0x00 to 0x7E are kept. A byte from 0x80 to 0xA0 or from 0xE0 to 0xFF starts a
			// two-byte pair, and the whole pair becomes one '?'. Any other byte, such as 0x7F or
			// 0xA1 to 0xDF, becomes a single '?'. The tests compare signed bytes, so (byte)0x80 is
			// -128.
			for (int i = 0; i < data.length; ++i) {
				if (0 <= data[i] && data[i] <= 0x7e) {
					// 半角 1バイト
					buff.write(data[i]);	// 1バイトをそのまま出力
				}
				else if ((byte)0x80 <= data[i] && data[i] <= (byte)0xa0 ||
						(byte)0xe0 <= data[i] && data[i] <= (byte)0xff) {
					// 全角 2バイト
					buff.write('?');	// 1バイト文字に置換
					++i;	// 次の1バイトをスキップ
				}
				else {
					// 出力対象外
					buff.write('?');	// 1バイト文字に置換
				}
			}
			
			buff.close();

			
			md.update(buff.toByteArray());
			
			return digestToHex(md);
		}
		catch (Exception e) {
		}
		
		return null;
	}

	public static final Date toDate(String iDate, String iFormat) {
		// A new formatter is made on each call, using the default locale. Text that fails to parse
		// gives null.
		SimpleDateFormat f = new SimpleDateFormat(iFormat);
		try {
			return f.parse(iDate);
		} catch (ParseException e) {
			// 変換失敗時
			return null;
		}
	}
	/**
	 * 乱数を取得するメソッド
	 * @param iMax 最大値
	 * @return 乱数
	 */
	public static final int rand(int iMax) {
		// Returns 0 to iMax - 1 from a fresh Random on each call. An iMax of zero or less makes
		// nextInt throw IllegalArgumentException.
		Random r = new Random();
		return r.nextInt(iMax);
	}
}
