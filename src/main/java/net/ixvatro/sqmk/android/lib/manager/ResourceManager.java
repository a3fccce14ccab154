/*
 * Fetches a resource list from the server, downloads resource files and decodes them to local
 * files, and also encodes local data with a key. `take` starts a `ResList` call whose result comes
 * back through `onReceived`, which may replace `mResKey` and then calls the listener's
 * `onReceived`. `download` records the target path in the shared static `sFilenames` and hands off
 * to `downloadEx`, which decodes the HTTP body with `mFirstKey`. Both download and local paths
 * meet in `innerLoadDecode`, which copies the data unchanged or decodes it through a temporary
 * file, depending on the key. The static seed, built once from the Android ID hash, XOR-masks keys
 * in `keyToString` and `stringToKey`.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.Context;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.utils.NetReadEventListener;
import net.ixvatro.sqmk.android.lib.utils.ResDecoder;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.HttpResponse;
import org.apache.http.conn.EofSensorInputStream;

/**
 * リソース受信からリソース操作までを管理
 * 
 */
public class ResourceManager extends ApiBaseManager implements ResList.OnResListEventListener {

	/**
	 * Deletes every file recorded by `download`, for all instances, since the list is static. The
	 * paths stay in the list afterward. It holds the same class lock as the blocks that add and
	 * remove entries.
	 */
	public static synchronized void clearResources(){
		for(int i = 0; i < sFilenames.size(); i++){
			String path = sFilenames.get(i);
			File f = new File(path);
			if(f.exists()){
				f.delete();
			}
		}
	}
	
	/**
	 * OKey_1のhex文字列表現
	 */
	private static String firstSecretKey = "";
	
	/**
	 * OKey_1のbyte[]表現
	 */
	private byte[] mFirstKey;
	
	/**
	 * Key used by `loadDecode`, `loadDecodeToInternal` and `saveEncode`, and passed to
	 * `onReceived`. It comes from the constructor, may be replaced by a key in the `ResList`
	 * response, and becomes null after a failed response.
	 */
	private byte[] mResKey;
	
	/**
	 * 復号鍵の文字列変換に使うシード
	 */
	private static byte sSeed = 0;
	
	/**
	 * 作成したテンポラリファイル名. Download threads share it, so it is used only under the
	 * ResourceManager.class lock.
	 */
	private static ArrayList<String> sFilenames = new ArrayList<String>();

	/**
	 * `onReceived` answers `take` and `onLoaded` answers each download. `onProgress` always goes
	 * to the listener saved by `take`, not the one passed to `download`.
	 */
	public interface OnResourceManagerEventListener {
		public void onReceived(ResourceManager manager,
				ApiBaseManager.ApiHandle h, byte[] resKey,
				Exception e);
		public void onLoaded(String fileUrl, String filename, boolean result,
				Exception e);
		public void onProgress(String filename, long read, long total,
				int percent);
	}

	private OnResourceManagerEventListener mListener;

	/**
	 * Minimum gap in milliseconds between two progress reports during a decode. A report at 100
	 * percent is always sent.
	 */
	private long progressInterval = 1000;
	
	/**
	 * Time of the last progress report. -1 lets the next report through at once.
	 */
	private long lastTick = -1;
	
	public long getProgressInterval() {
		return progressInterval;
	}

	public void setProgressInterval(long progressInterval) {
		this.progressInterval = progressInterval;
	}

	/**
	 * Overwrites the static `firstSecretKey` on every construction. Without a key, the Android ID
	 * hash is padded to exactly 32 characters and its characters become the 32 bytes of `mResKey`.
	 */
	public ResourceManager(byte[] key) {
		firstSecretKey = InfoManager.getInfoManager().getFirstKey();
		mFirstKey = hexToBytes(firstSecretKey);
		if(key == null){
			try {
				String androidIdHash = paddingKey(ApiBase.getInfoManager().getAndroidIdHash());
				if(androidIdHash == null){
					androidIdHash = firstSecretKey;
				}
				mResKey = androidIdHash.toString().getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				/* 絶対起こりえない */
				mResKey = null;
			}
		}else{
			mResKey = key;
		}
		// Seed作成
		createSeed();
	}

	@Override
	public void finalize(){
		// テンポラリファイル削除
		clearResources();
	}
	
	/**
	 * Runs its body only while `sSeed` is still 0, so the seed is built once per process. If it
	 * throws, `sSeed` stays 0 and the next call tries again.
	 */
	private static void createSeed() {
		if(sSeed != 0){
			return;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			String androidIdHash = ApiBase.getInfoManager().getAndroidIdHash();
			if(androidIdHash == null){
				androidIdHash = firstSecretKey;
			}
			bo.write(androidIdHash.getBytes("ISO-8859-1"));
			byte[] seedArray = bo.toByteArray();
			for (int i = 0; i < seedArray.length; i++) {
				// The byte sum wraps around. For example, "AB" gives 65 + 66 = 131, which is
				// stored as the byte -125.
				sSeed += seedArray[i];
			}
			// A sum of exactly 0 is replaced with 0xff, so the seed is nonzero and the early
			// return in later calls holds.
			if (sSeed == 0) {
				sSeed = (byte) 0xff;
			}
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(null, e);
		}
	}

	/**
	 * Left-pads with '0' to 32 characters, then cuts to the first 32. So "abc" becomes 29 zeros
	 * followed by "abc", and a 40-character key keeps only its first 32 characters. A null key is
	 * treated as empty.
	 */
	private String paddingKey(String key) {
		String androidIdHash = "";
		if (key != null) {
			androidIdHash = key;
		}
		StringBuilder padding = new StringBuilder(androidIdHash);
		while (padding.length() < 32) {
			padding.insert(0, "0");
		}
		return padding.toString().substring(0, 32);
	}

	/**
	 * Always yields 16 bytes, because the padded string has 32 characters read two at a time. For
	 * example, "0a" becomes 10. A non-hex pair throws `NumberFormatException`.
	 */
	private byte[] hexToBytes(String hexString) {
		hexString = paddingKey(hexString);

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < hexString.length(); i += 2) {
			String bt = hexString.substring(i, i + 2);
			o.write(Integer.parseInt(bt, 16));
		}
		return o.toByteArray();
	}

	/**
	 * リソースマネージャーを使って、リソースデータを受け取る
	 * 
	 * @param _domain
	 * @param l
	 */
	public void take(String _domain, ResourceManager.OnResourceManagerEventListener l) {
		// リスナ保存
		mListener = l;

		// The result arrives later through `onReceived(ResList, Exception)`, because `this` is the
		// `ResList` listener. A failure to start the call is reported right away, with a null
		// handle.
		ApiHandle h = null;
		try {
			// リソースを取得
			h = new ApiHandle(new ResList(_domain, this, false), ResList.class);
			h.call();
		} catch (ApiException e) {
			IXVATROApplication.printStackTrace(this, e);
			callListener(null, e);
		}
	}
	
	public void download(final ResItem resItem, OnResourceManagerEventListener listener) {
		download(resItem.getResUrl(), resItem.getFilename(), listener);
	}

	/**
	 * The absolute path is recorded before the download starts, so `clearResources` can remove it
	 * even if the callback never runs.
	 */
	public void download(final String fileUrl, final String filename, final OnResourceManagerEventListener listener) {
		File file = ApiBase.getContext().getFileStreamPath(filename);
		synchronized (ResourceManager.class) { sFilenames.add(file.getAbsolutePath()); }
		downloadEx(fileUrl, file.getPath(), listener);
		// VMレベルの削除（確定）
		file.deleteOnExit();
	}

	/**
	 * In the async callback, the file is written and decoded with `mFirstKey`, and deleted if
	 * anything fails. The listener's `onLoaded` is then called. A registered file is deleted once
	 * `onLoaded` returns, so the listener must use or copy it inside that call.
	 */
	public void downloadEx(final String url, final String filename, final OnResourceManagerEventListener listener) {
		NetUtils.getAsyncHttp(url, ApiBase.getDefaultHeaders(), null,
				new NetUtils.OnGetAsyncHttpListener() {
					@Override
					public void onReceive(String _url,
							HttpResponse response, InputStream raw,
							NetUtils.GetAsyncHttpException e) {
						boolean r = e == null;
						Exception err = e;

						if(r){
							try {
							    // Kept so that `abort` can cut the connection while the body is
							    // being read. It is cleared again once the streams are closed.
							    if(raw instanceof EofSensorInputStream){
						            iEofSensorInputStream = (EofSensorInputStream)raw;
						        }
								OutputStream os = new FileOutputStream(filename);
								try {
									r = innerLoadDecode(mFirstKey, raw, os, filename, response.getEntity().getContentLength());
								} finally {
									try {
										raw.close();
									} finally {
										os.close();
										iEofSensorInputStream = null;
									}
								}
							} catch (Exception ex) {
								r = false;
								err = ex;
								IXVATROApplication.printStackTrace(this, ex);
							} finally {
								// デコードに失敗した場合は削除
								if(!r){
									new File(filename).delete();
								}
							}
						}
						
						try {
							listener.onLoaded(url, filename, r, err);
						} catch (Exception ne) {
							IXVATROApplication.printStackTrace(this, ne);
						}
						
						// テンポラリファイル削除
						synchronized (ResourceManager.class) {
							// Only paths recorded by `download` are removed here. A file written
							// through a direct `downloadEx` call stays on disk.
							int index = sFilenames.indexOf(filename);
							if (index > -1) {
								new File(filename).delete();
								sFilenames.remove(index);
							}
						}
					}
				});
	}

	public boolean loadDecodeToInternal(String filename, String loadTo) {
		boolean r = false;
		try {
		    InputStream is = ApiBase.getContext().openFileInput(filename);
			r = loadDecodeToInternal(is, loadTo);
			is.close();
		} catch (Exception ie) {
			IXVATROApplication.printStackTrace(this, ie);
		}
		return r;
	}
	
	/**
	 * 
	 * @param is
	 * @param loadTo
	 *            保存先ファイル名
	 */
	public boolean loadDecodeToInternal(InputStream is, String loadTo) {
		// Decodes with `mResKey`. The empty name and zero length passed on are used only for
		// progress reports, which a non-network stream never triggers.
		boolean r = false;
		OutputStream os = null;
		try {
			os = ApiBase.getContext().openFileOutput(loadTo, Context.MODE_PRIVATE);
			try {
				r = innerLoadDecode(mResKey, is, os, "", 0);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return r;
	}

	/**
	 * 復号化 リソースのデコード処理
	 * 
	 * @param is
	 * @param os
	 */
	public boolean loadDecode(InputStream is, OutputStream os) {
		return innerLoadDecode(mResKey, is, os, "", 0);
	}

	/**
	 * リソースのデコード処理を実行していく
	 * 
	 * @param key
	 * @param is
	 * @param os
	 * @param saveTo
	 * @param conLength
	 */
	private boolean innerLoadDecode(byte[] key, InputStream is, OutputStream os, String saveTo, long conLength) {
	    
	    NetReadEventListener inputReadListener = null;
        if (is instanceof EofSensorInputStream) {
            // Progress is reported only for HTTP body streams. For example, with an interval of
            // 1000 and a last report at 5000, a call at 5800 is dropped and one at 6001 is sent.
            inputReadListener = new NetReadEventListener() {
                
                @Override
                public void onProgress(long amount, long total, int percent) {
                    long now = System.currentTimeMillis();

                    if (mListener != null) {
                        if (percent >= 100) {
                            mListener.onProgress(saveTo, amount, total, percent);
                            lastTick = -1;
                        }else{
                            if (now > lastTick + progressInterval) {
                                mListener.onProgress(saveTo, amount, total, percent);
                                lastTick = now;
                            }
                        }
                    }
                }
            };
        }
		
		// エンコードされているかどうかチェック
		// 鍵のbitORが0なら未エンコードとしてそのままコピー
		int allByte = 0;
		// The OR stays 0 only if every key byte is 0, which selects the plain copy branch.
		for (int i = 0; i < key.length; i++) {
			allByte |= key[i];
		}

		if (allByte == 0) {
			try {
				byte[] byte_pool = new byte[1024];
				int r = 0;
				long read = 0;
				while (true) {
					int len = is.read(byte_pool);
					if (len == 0) {
						continue;
					} else if (len < 0) {
						break;
					}
					read += len;
					if(is instanceof EofSensorInputStream && mListener != null) {
						// The percent is taken from the content length passed in. This branch
						// reports on every chunk, without the interval throttle.
						mListener.onProgress(saveTo, read, conLength, (int)((double)read / (double)conLength * 100d));
					}
					os.write(byte_pool, r, len);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			File f = null;
			try {
				// The temporary file is named after the current time in milliseconds and lives in
				// the app's private files directory. The `finally` block deletes it on every exit
				// path.
				String filename = String.valueOf(new Date().getTime());
				f = ApiBase.getContext().getFileStreamPath(filename);
				ResDecoder d = new ResDecoder();
				OutputStream to = ApiBase.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
				long afterLen = 0;
				boolean isThrow = false;
				try {
					// The first pass writes the input into the temporary file and returns a
					// length. That length is then handed to `decode`. If this pass throws, the
					// method returns false.
					afterLen = d.read(is, to, inputReadListener, 8, true);
				} catch (Exception e) {
					isThrow = true;
				} finally {
					to.close();
				}
				if (isThrow) {
					return false;
				}

				InputStream from = ApiBase.getContext().openFileInput(filename);
				try {
					d.decode(key, from, os, afterLen);
				} finally {
					from.close();
				}
			} catch (Exception e) {
				IXVATROApplication.printStackTrace(this, e);
				return false;
			} finally {
				if (f != null) {
					f.delete();
				}
			}
			return true;
		}
	}

	/**
	 * リソースのエンコード処理
	 * 
	 * @param is
	 * @param is_len
	 * @param saveTo
	 */
	public boolean saveEncodeToIntenal(InputStream is, long is_len, String saveTo){
		boolean r = false;
		try {
			OutputStream os = ApiBase.getContext().openFileOutput(saveTo, Context.MODE_PRIVATE);
			r = saveEncode(is, is_len, os);
			os.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return r;
	}
	
	/**
	 * リソースのエンコード処理
	 * 
	 * @param is
	 * @param is_len
	 * @param os
	 */
	public boolean saveEncode(InputStream is, long is_len, OutputStream os) {
		// 一時的なテンポラリファイルのパス
		String filename = String.valueOf(new Date().getTime());
		File f = ApiBase.getContext().getFileStreamPath(filename);
		try {
			// Writes the length as an 8-byte header, lowest byte first, before the encoded body.
			// For example, 0x0102 becomes 02 01 00 00 00 00 00 00.
			for (int i = 0; i < 8; i++) {
				os.write((byte) (is_len & 0xff) & 0xff);
				is_len >>= 8;
			}
			ResDecoder d = new ResDecoder();
			d.encode(mResKey, is, os);
			// Closes the input but not `os`. `saveEncodeToIntenal` closes its own output stream.
			is.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
			return false;
		} finally {
			// テンポラリファイル削除
			f.delete();
		}
		return true;
	}

	/**
	 * 復号鍵（byte配列）を文字列に変換する
	 * @param key
	 * @return hexで作られた復号鍵の文字列表現
	 */
	public static String keyToString(byte[] key){
		if(key == null){
			return null;
		}
		
		ResourceManager.createSeed();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < key.length; i++){
			// XORs each byte with the seed and writes it as two lowercase hex digits. For example,
			// 0x12 with seed 0x34 gives "26". `stringToKey` reverses this.
			String h = Integer.toHexString((key[i] ^ sSeed) & 0xff);
			if(h.length() < 2){
				h = "0" + h;
			}
			sb.append(h);
		}
		return sb.toString();
	}
	
	/**
	 * 復号鍵（文字列）をbyte配列に変換する
	 * @param key
	 */
	public static byte[] stringToKey(String key){
		if(key == null){
			return null;
		}
		
		ResourceManager.createSeed();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The string must have an even length, or the last `substring` throws. `write` keeps only
		// the low 8 bits, so sign extension from a negative seed has no effect.
		for(int i = 0; i < key.length(); i += 2){
			String str = key.substring(i, i + 2);
			bout.write(Integer.parseInt(str, 16) ^ sSeed);
		}
		return bout.toByteArray();
	}

	/**
	 * リスナを使って結果を返す
	 * 
	 * @param h
	 * @param e
	 */
	private void callListener(ApiHandle h, Exception e) {
		if (mListener != null) {
			mListener.onReceived(this, h, mResKey, e);
		}
	}
	
    private EofSensorInputStream iEofSensorInputStream = null;
    
    public void abort() {
        // Reads the shared field once into a local, so a null set by the download's cleanup
        // between the check and the use cannot reach `abortConnection`. It does nothing if no body
        // is being read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EofSensorInputStream stream = iEofSensorInputStream;
                if (stream != null) {
                    try {
                        stream.abortConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

	@Override
	public void onReceived(ResList ds, Exception err) {
		ApiHandle h = new ApiHandle(ds, ResList.class);
		// A response key replaces `mResKey` with 16 bytes from its hex form. On failure the key is
		// cleared. Both paths report through `callListener` using the same handle.
		if (ds.getErrCode() == ResList.ERROR_SUCCESS && getSuccess(h)) {
			String in = ds.getResKey();
			// レスポンスに復号鍵が含まれていたら
			// あらたな復号鍵として保持
			if (in != null) {
				mResKey = hexToBytes(in);
			}
			callListener(h, err);
		} else {
			mResKey = null;
			callListener(h, err);
		}
	}

	/**
	 * Returns an empty list instead of null for a null handle or missing data, so callers can
	 * iterate without checks.
	 */
	public List<ResItem> getItems(ApiHandle h) {
		if (h == null) {
			return new ArrayList<ResItem>();
		}
		ResList ds = (ResList) h.getApiBase(ResList.class);
		List<ResItem> items = null;
		if (ds != null) {
			items = ds.getItems();
		}
		if (items == null) {
			items = new ArrayList<ResItem>();
		}
		return items;
	}

	/**
	 * Unlike its neighbors, this does not check for null: the handle and its `ResList` must both
	 * be present.
	 */
	public int getErrorCode(ApiHandle h) {
		ResList ds = (ResList) h.getApiBase(ResList.class);
		return ds.getErrCode();
	}

	public ResList getResList(ApiHandle h) {
		if (h == null) {
			return null;
		}
		return (ResList) h.getApiBase(ResList.class);
	}
	
	public byte[] getResKey(){
		return mResKey;
	}
}
