package net.ixvatro.sqmk.android.lib.utils;

import java.io.InputStream;
import java.io.OutputStream;

public class ResDecoder {
	static {
		// The native library is loaded once, when the class is first used. Every method forwards
		// to Ugh, so this load must succeed first.
		System.loadLibrary("sqmkex");
	}
	
	public ResDecoder() {
		Ugh.thx();
	}
	
	public static String www(String tPath) {
		return Ugh.www(tPath);
	}

	public void encode(byte[] tKey, InputStream tIn, OutputStream tOut) {
		Ugh.kwsk(tKey, tIn, tOut);
	}
	
	public void decode(byte[] tKey, InputStream tIn, OutputStream tOut, long iOffset) {
		Ugh.ktkr(tKey, tIn, tOut, iOffset);
	}

	/**
	 * プログレス通知付きで読み込み
	 * @param tIn 入力ストリーム
	 * @param tOut 出力ストリーム
	 * @param tListener プログレスインターフェイス
	 * @param iProgressInterval 進捗通知間隔
	 * @param iAlwaysDecode 常にデコードするか
	 * @return 読み込みバイト数
	 */
	public long read(InputStream tIn, OutputStream tOut, NetReadEventListener tListener, int iProgressInterval, boolean iAlwaysDecode) {
		return Ugh.pgr2(tIn, tOut, tListener, iProgressInterval, iAlwaysDecode);
	}
}
