package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

/**
 * ApiBaseのメソッドをラップするマネージャクラスの基底クラス
 * 
 */
public class ApiBaseManager {

	/**
	 * ApiManagerに渡されるApibaseを隠蔽するハンドルクラス
	 */
	public class ApiHandle {
		private ApiBase mApiBase;
		private Class<? extends ApiBase> mApiClass;

		/**
		 * コンストラクタ
		 * 
		 * @param apibase
		 *            ApiBaseインスタンス
		 * @param cls
		 *            インスタンスのクラス
		 */
		ApiHandle(ApiBase apibase, Class<? extends ApiBase> cls) {
			mApiBase = apibase;
			mApiClass = cls;
		}

		/**
		 * このクラスが保持しているApibaseインスタンスを返す
		 * 
		 * @param cls
		 *            インスタンスのクラス
		 * @return cls が保持しているクラスと一致する場合のみApibaseを返す
		 */
		ApiBase getApiBase(Class<? extends ApiBase> cls) {
			// Compares the exact class, not subclasses. A handle built for another API type gives
			// null here, so the caller's cast sees only null, never a foreign instance.
			return mApiClass.equals(cls) ? mApiBase : null;
		}

		/**
		 * API呼び出し
		 * 
		 * @throws ApiException
		 */
		void call() throws ApiException {
			// Any exception other than ApiException is wrapped in an ApiException with a null
			// message and the original as cause. Callers therefore only need to catch
			// ApiException.
			try {
				mApiBase.call();
			} catch (ApiException e) {
				throw e;
			} catch (Exception e) {
				ApiException ex = new ApiException(null);
				ex.initCause(e);
				throw ex;
			}
		}

		/**
		 * このクラスが保持しているAPIが最後にレスポンスを受け取る直前に発生させた例外を返す
		 * 
		 * @return 例外。発生しなかったり、まだ一度もAPIを呼び出していない場合は null。
		 */
		NetUtils.GetAsyncHttpException getLastException() {
			if (mApiBase == null) {
				return null;
			}
			return mApiBase.getLastException();
		}
		
		/**
		 * ApiBaseインスンタンスを取得する
		 * @return ApiBaseインスンタンス
		 */
		public ApiBase getApiBase() {
			return mApiBase;
		}
	}

	/**
	 * ApiHandleが示す処理に成功したかどうか
	 * 
	 * @param apiHandle
	 * @return true = 成功, false=失敗かハンドルが null
	 */
	public boolean getSuccess(ApiHandle apiHandle) {
		// A null handle is what listeners receive when a request failed before any response. These
		// getters report failure for it instead of throwing.
		if (apiHandle == null || apiHandle.mApiBase == null) {
			return false;
		}
		return apiHandle.mApiBase.getSuccess();
	}

	/**
	 * レスポンスコードを取得する
	 * 
	 * @param apiHandle
	 * @return レスポンスコード。ハンドルが null なら RESULT_NG
	 */
	public int getResponceCode(ApiHandle apiHandle) {
		if (apiHandle == null || apiHandle.mApiBase == null) {
			// A missing handle reads as a failed request.
			return ApiBase.RESULT_NG;
		}
		return apiHandle.mApiBase.getResCode();
	}

	/**
	 * 詳細なエラーメッセージを取得する
	 * 
	 * @param apiHandle
	 * @return エラーメッセージ
	 */
	public String getResultMessage(ApiHandle apiHandle) {
		if (apiHandle == null || apiHandle.mApiBase == null) {
			return IXVATROStrings.ERROR_CONNECTION();
		}
		return apiHandle.mApiBase.getResultMessage();
	}
	
	/**
	 * まだ結果が返っていないかどうか
	 * @param apiHandle
	 * @return 結果待ち状態ならtrue
	 */
	public boolean isProcessing(ApiHandle apiHandle) {
		if (apiHandle == null || apiHandle.mApiBase == null) {
			return false;
		}
		return apiHandle.mApiBase.isProcessing();
	}
}
