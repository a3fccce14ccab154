package net.ixvatro.sqmk.android.lib.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;

/**
 * Res問い合わせ方法＋ダウンローダーモジュール.
 */
public class ResourceDownloader {

	/** ログフィルタ用クラス名. */
	private static final String CLASSNAME = "ResourceDownloader";
	/** Resource Manager. */
	private ResourceManager resourceManager = null;
	/** ダウンロード結果通知用インタフェース. */
	private OnDownloadEventListener eventListener;
	/** ダウンロード時デフォルト保存先設定（外部ストレージ・内部ストレージ）. */
	private boolean isDefaultSaveExternal = true;
	/** ダウンロード時デフォルト保存の時の暗号化設定. */
	private boolean isDefaultSaveEncrypt = true;
	/** 処理中断フラグ. */
	private boolean isRequestAbort = false;

	/** デフォルト保存先ディレクトリ:ダウンロード対象ファイルを外部ストレージ上に保存する場所の設定. */
	private static String defaultSavingExternalDirectry = Environment.getExternalStorageDirectory() + "/Android/data/" + ApiBase.getContext().getPackageName() + "/";
	/** デフォルト保存先ディレクトリ:ダウンロード対象ファイルを内部ストレージ上に保存する場所の設定. */
	private static String defaultSavingInternalDirectry = ApiBase.getContext().getFilesDir().getAbsolutePath() + "/";

	/**
	 * ダウンローダークラスコンストラクタ.
	 * @param iRes							リソース情報
	 * @param isDefaultSaveExternal			ダウンロード時デフォルト保存先設定（外部ストレージ・内部ストレージ）
	 * @param isDefaultSaveEncrypt			ダウンロード時デフォルト保存の時の暗号化設定
	 */
	public ResourceDownloader(byte[] iRes, boolean isDefaultSaveExternal, boolean isDefaultSaveEncrypt) {
		resourceManager = new ResourceManager(iRes);
		this.isDefaultSaveExternal = isDefaultSaveExternal;
		this.isDefaultSaveEncrypt = isDefaultSaveEncrypt;
	}

	/**
	 * ダウンローダークラスコンストラクタ.
	 * @param isDefaultSaveExternal			ダウンロード時デフォルト保存先設定（外部ストレージ・内部ストレージ）
	 * @param isDefaultSaveEncrypt			ダウンロード時デフォルト保存の時の暗号化設定
	 */
	public ResourceDownloader(boolean isDefaultSaveExternal, boolean isDefaultSaveEncrypt) {
		// A null resource array is passed to ResourceManager as is.
		this(null, isDefaultSaveExternal, isDefaultSaveEncrypt);
	}

	/**
	 * デフォルト保存先ディレクトリ:ダウンロード対象ファイルを外部ストレージ上に保存する場所の取得.
	 * @return	ディレクトリパス
	 */
	public static String getDefaultSavingExternalDirectry() {
		// Both default paths are fixed when the class loads, using ApiBase.getContext(). That
		// context must exist before this class is first used.
		return defaultSavingExternalDirectry;
	}

	/**
	 * デフォルト保存先ディレクトリ:ダウンロード対象ファイルを内部ストレージ上に保存する場所の取得.
	 * @return	ディレクトリパス
	 */
	public static String getDefaultSavingInternalDirectry() {
		return defaultSavingInternalDirectry;
	}

	/**
	 * ダウンロード進捗通知間隔をセットします.
	 * @param iInterval 間隔[msec]
	 */
	public void setProgressInterval(long iInterval) {
		resourceManager.setProgressInterval(iInterval);
	}

	/**
	 * ダウンロード進捗通知間隔を取得します.
	 * @return 間隔[msec]
	 */
	public long getProgressInterval() {
		return resourceManager.getProgressInterval();
	}

	/**
	 * ダウンロード結果通知用インタフェース.
	 */
	public interface OnDownloadEventListener {

		/**
		 * ダウンロード開始時に呼ばれ、使用する設定情報を返します.
		 */
		public DownloadContext onDownloadStart(DownloadContext iCurrentContext, int iCurrentIndex, int iResourceCount);

		/**
		 * ダウンロードイベントコールバックメソッド.
		 * @param iRscIndex         リソースID(リスト番号)
		 * @param iRscMax           リソース数(リストサイズ)
		 * @param iFilename         現在DL中ファイル名
		 * @param iLength           現在DL済部分長さ(byte)
		 * @param iTotalLength      総合DL長さ(byte)
		 * @param iPercentage       進捗率(%)
		 */
		public void onProgress(int iRscIndex, int iRscMax, String iFilename, long iLength, long iTotalLength, int iPercentage);

		/**
		 * ダウンロード完了コールバックメソッド.
		 * @param result            結果(0=成功)
		 * @param reason            エラー理由(コンソール出力用)
		 */
		public void onComplete(int result, int errorcode, String reason, Exception e);
	}

	/**
	 * ダウンロード開始時の設定情報のクラス.
	 */
	public class DownloadContext {
		/** ダウンロード対象フラグ(trueでダウンロード対象となる). */
		public boolean isDownload = true;
		/** ファイル名. */
		public String filename = "";
		/** 保存先のディレクトリ（ファイル名まで記載しない）. */
		public String saveDirectory = "";
		/** 暗号化して保存. */
		public boolean isEncrypt = true;
	}

	/**
	 * ダウンロード・保存を開始する.
	 * @param url							URL
	 * @param eventListener					結果受け取り
	 * @return 成功...true / 失敗...false
	 */
	public boolean startDownload(final String url, final OnDownloadEventListener eventListener) {
		// 引数チェック
		if ((url == null) || (url.equals("")) || (eventListener == null)) {
			// Rejected arguments return false with no callback.
			return false;
		}
		// The listener is held in a field, so a second call redirects callbacks of any run still
		// going.
		this.eventListener = eventListener;

		// リソース情報を取得
		resourceManager.take(url, new ResourceManager.OnResourceManagerEventListener() {
			private boolean isCurrentEncrypt = false;
			private List<ResItem> items = null;
			private int itemsIndex = 0;

			/**
			 * リソース情報受信イベント.
			 * @param manager ResourceManagerオブジェクト
			 * @param handle APIハンドラ
			 * @param receivedData          受信データ
			 */
			public void onReceived(ResourceManager manager, ApiBaseManager.ApiHandle handle, byte[] receivedData, Exception iE) {
				// An abort is noticed only at the next callback, which reports RESULT_NG "Aborted."
				// and clears the flag.
				if(doAbort()) {
					return;
				}
				if (manager.getSuccess(handle) == false) {
					// エラーの場合
					if (manager.getResponceCode(handle) == ApiBase.RESULT_MAINTENANCE) {
						finish(manager.getResponceCode(handle), manager.getErrorCode(handle), manager.getResultMessage(handle), iE);
					} else {
						finish(manager.getResponceCode(handle), manager.getErrorCode(handle), "ResList failed. errorcode="+manager.getErrorCode(handle), iE);
					}
				} else {
					// リソース情報が存在しない場合
					items = manager.getItems(handle);
					if ((items == null) || (items.size() <= 0)) {
						// An empty or missing list counts as failure RESULT_NG with ERROR_SYSTEM.
						finish(ApiBase.RESULT_NG, "Res data count is zero.", null);
					} else {
						itemsIndex = 0;
						// If every item is skipped, the run ends as success with nothing
						// downloaded.
						if(!next()) {
							finish(ApiBase.RESULT_SUCCESS, null, null);
						}
					}
				}
			}


			/**
			 * 現在のダウンロード・保存処理の進捗通知イベント.
			 * @param source				URL
			 * @param position				DL位置
			 * @param filelength			ファイルの全体サイズ
			 */
			public void onProgress(String source, long position, long filelength, int percent) {
				// リソース進捗更新
				progress(itemsIndex, items.size(), source, position, filelength, percent);
			}

			/**
			 * 現在のダウンロード・保存処理のロード完了イベント.
			 * @param src					URL
			 * @param dst					保存先のファイル
			 * @param isSuccess				リソースダウンロード成功の場合にtrue
			 * @param iE 					例外
			 */
			public void onLoaded(String src, String dst, boolean isSuccess, Exception iE) {
				if(doAbort()) {
					return;
				}

				// ダウンロード完了コールバックメソッド回
				if(!isSuccess) {
					finish(ApiBase.RESULT_NG, "Download is failed. ", iE);
				} else {
					// もし暗号化保存だったらダウンロードしたファイルを暗号化して書き換え
					if(this.isCurrentEncrypt) {
						// 元ファイル名にランダムなHEX文字列を付けた一時ファイルに退避してから暗号化する
						String tmpFile = dst + (new BigInteger(130, new SecureRandom()).toString(16));
						new File(dst).renameTo(new File(tmpFile));
						File cryptFile = new File(tmpFile);

						// 暗号化版で新たに作成
						FileInputStream input = null;
						FileOutputStream output = null;
						try {
							input = new FileInputStream(cryptFile);
							output = new FileOutputStream(dst);
							// The encoded copy takes the original name. The plain temp file is
							// deleted only when encoding and both closes succeed. On any failure
							// it stays at tmpFile.
							if(!resourceManager.saveEncode(input, cryptFile.length() , output)) {
								finish(ApiBase.RESULT_NG, "Crypting is failed. ", null);
								return;
							}
						} catch (FileNotFoundException iException) {
							iException.printStackTrace();
							finish(ApiBase.RESULT_NG, "Crypting is failed. " + iException.getMessage(), iException);
							return;
						} finally {
							if(input != null) {
								try {
									input.close();
								} catch (IOException iException2) {
									iException2.printStackTrace();
									finish(ApiBase.RESULT_NG, "Crypting is failed. " + iException2.getMessage(), iException2);
									return;
								}
							}
							if(output != null) {
								try {
									output.close();
								} catch (IOException iException2) {
									iException2.printStackTrace();
									finish(ApiBase.RESULT_NG, "Crypting is failed. " + iException2.getMessage(), iException2);
									return;
								}
							}
						}
						cryptFile.delete();
					}
					// Reset so the next item is encrypted only if its own context asks for it.
					this.isCurrentEncrypt = false;		// 暗号化フラグを戻す

					// まだダウンロードリソースが残っていた場合
					if(!next()) {
						// 全リソースダウンロード完了
						finish(ApiBase.RESULT_SUCCESS, null, null);
					}
				}
			}

			/**
			 * 次の処理を用意します.
			 */
			private boolean next() {
				// まだダウンロードリソースが残っていた場合
				while (itemsIndex < items.size()) {
					// リソース情報の書き込み
					ResItem resItem = items.get(itemsIndex);

					DownloadContext context = new DownloadContext();
					if(isDefaultSaveExternal) {
						context.saveDirectory = defaultSavingExternalDirectry;
					} else {
						context.saveDirectory = defaultSavingInternalDirectry;
					}
					context.filename = resItem.getFilename();
					context.isDownload = true;
					context.isEncrypt = isDefaultSaveEncrypt;
					DownloadContext newContext = eventListener.onDownloadStart(context, (itemsIndex+1), items.size());
					// A null context or isDownload false skips the item with no callback of its
					// own.
					if(newContext != null) {
						if(newContext.isDownload) {
							this.isCurrentEncrypt = newContext.isEncrypt;

							// もし暗号化保存ならフラグを保持し次のコールバック（成功時）で暗号化する
							String DstFile = newContext.saveDirectory;
							// Lets the filename join as a child path, e.g. "dir" + "a.dat" gives
							// "dir/a.dat".
							if(!DstFile.endsWith("/")) {
								DstFile += "/"; 
							}
							// ディレクトリが無かったら作成
							File saveDirectoryObj = new File(DstFile);
							if (!saveDirectoryObj.exists()) {
								if (!saveDirectoryObj.mkdirs()) {
									finish(ApiBase.RESULT_NG, "Directory can't created.", null);
									return true;
								}
							}

							try {
								// Canonical paths reject names that resolve outside the directory,
								// such as "../x" or a symlink leading out. One such item ends the
								// whole run with RESULT_NG.
								if (!isInsideDirectory(saveDirectoryObj, new File(DstFile + newContext.filename))) {
									finish(ApiBase.RESULT_NG, "Invalid filename.", null);
									return true;
								}
							} catch (IOException iException) {
								finish(ApiBase.RESULT_NG, "Invalid filename. " + iException.getMessage(), iException);
								return true;
							}

							// Only one item is in flight at a time. The index moves past it now,
							// and onLoaded calls next() for the following one. Returning true
							// means a download was started, or the run already ended in a failure
							// above, so the caller must not report success.
							resourceManager.downloadEx(resItem.getResUrl(), DstFile + newContext.filename, this);
							itemsIndex++;
							return true;
						}
					}
					itemsIndex++;
				}
				return false;
			}
		});

		// True only means the request was sent. The result arrives through onComplete.
		return true;
	}

	/**
	 * ファイルが指定ディレクトリの配下にあるかどうかを返します.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator keeps "/a/b" from matching "/a/bc/x".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 現在実行中の処理を中断させます.<br>
	 * 中断後は、eventListener.onComplete()にエラーが返ります.
	 */
	public void abort() {
		if (resourceManager != null) {
			isRequestAbort = true;
			resourceManager.abort();
		}
	}

	/**
	 * ダウンロード処理キャンセル処理
	 */
	private boolean doAbort() {
		if (isRequestAbort) {
			finish(ApiBase.RESULT_NG, "Aborted.", null);
			isRequestAbort = false;
			return true;
		}
		return false;
	}

	/**
	 * 進捗更新
	 * @param iRscIndex リソースID(リスト番号)
	 * @param iFilename	現在DL中ファイル名
	 * @param iLength	現在DL済部分長さ(byte)
	 * @param iTotalLength	総合DL長さ(byte)
	 * @param iPercentage	現在進捗(%)
	 */
	private void progress(final int iRscIndex, final int iRscMax, final String iFilename, final long iLength, final long iTotalLength, final int iPercentage) {
		// UIスレッドへ処理委譲
		ApiBase.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				eventListener.onProgress(iRscIndex, iRscMax, iFilename, iLength, iTotalLength, iPercentage);
			}
		});
	}

	/**
	 * リソース取得後の完了処理
	 * @param iResult 結果	0=成功
	 * @param iReason エラー理由
	 */
	private void finish(int iResult, String iReason, Exception iE) {
		// Success carries error code 0. Any other result is reported with ResList.ERROR_SYSTEM.
		if (iResult == ApiBase.RESULT_SUCCESS) {
			finish(iResult, ResList.ERROR_SUCCESS, iReason, iE);
		} else {
			finish(iResult, ResList.ERROR_SYSTEM, iReason, iE);
		}
	}

	/**
	 * リソース取得後の完了処理
	 * @param iResult 結果	0=成功 / サーバーステータス
	 * @param iErrorCode エラーコード
	 * @param iReason エラー理由
	 */
	private void finish(final int iResult, final int iErrorCode, final String iReason, final Exception iE) {
		// UIスレッドへ処理委譲
		ApiBase.getActivity().runOnUiThread(new Runnable() {
			// Listener callbacks always run on the UI thread of ApiBase.getActivity().
			public void run() {
				eventListener.onComplete(iResult, iErrorCode, iReason, iE);
			}
		});
	}
}
