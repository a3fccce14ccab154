package net.ixvatro.sqmk.android.lib.manager;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;

/**
 * ApiBaseのメソッドをラップするマネージャクラス
 * 
 */
public class AppCampaignManager extends ApiBaseManager implements
		AppCampaign.OnAppCampaignEvent, AppCampDistCd.OnAppCampDistCdEvent,
		AppCampInfo.OnAppCampInfoEvent {
	
    /**
     * イベント処理用インターフェース
     * 
     */
    public interface OnAppCampaignManagerEventListener {
        /**
         * リクエストに対する応答を受け取った際に呼び出される
         * @param manager このマネージャクラス自身
         * @param eventType 呼び出し元のAPIメソッドを識別するために使う定数
         * @param apiHandle APIに対応するハンドル
         * @param e そのリクエストで発生した例外、または、null。
         */
        void onReceived(AppCampaignManager manager, int eventType, ApiHandle apiHandle, Exception e);
    }

    /** 未定義イベントコード */
    public static final int EVENT_TYPE_UNKNOWN = 0;

    /** app/campaign イベントコード */
    public static final int EVENT_TYPE_APPCAMPAIGN = 1;

    /** app/campdistcd イベントコード */
    public static final int EVENT_TYPE_APPCAMPDISTCD = 2;
    
    /** app/campinfo イベントコード */
    public static final int EVENT_TYPE_APPCAMPINFO = 3;
    

    /** 現在のキャンペーン情報を取得 */
    public static final int CAMPAIGN_LIST_TYPE_CURRENT = 0;

    /** 未来のキャンペーン情報を取得 */
    public static final int CAMPAIGN_LIST_TYPE_FUTURE = 1;

    /** 終了したキャンペーン情報を取得 */
    public static final int CAMPAIGN_LIST_TYPE_OVER = 2;
    
    /** すべてのキャンペーン情報を取得 */
    public static final int CAMPAIGN_LIST_TYPE_ALL = 3;


    /** パスコードチェック */
    public static final int RESTYPE_CHECK_ONLY = 0;

    /** 権利付与 */
    public static final int RESTYPE_GRANTED_RIGHT = 1;

    /** ポイント付与 */
    public static final int RESTYPE_GRANTED_POINT = 2;

    /** 権利とポイントを付与 */
    public static final int RESTYPE_GRANTED_RIGHT_AND_POINT = 3;

    /** パスコード配布 */
    public static final int RESTYPE_DISTRIBUTE_PASSCODE = 4;

    /** リソースグループを返す */
    public static final int RESTYPE_RETURN_RESOURCE_GROUP = 5;


    /** 処理に成功 */
    public static final int STATUS_OK = 1;

    /** パスコードが競合している */
    public static final int STATUS_CONFLICTING_PASSCODE = 2;

    /** パスコードが既に使われている */
    public static final int STATUS_USED_PASSCODE = 3;

    /** キャンペーン期間外 */
    public static final int STATUS_CAMPAIGN_IS_OVER = 4;

    /** キャンペーンが存在しない */
    public static final int STATUS_CAMPAIGN_NOT_EXISTS = 5;

    /** キャンペーンが存在する */
    public static final int STATUS_CAMPAIGN_EXISTS = 6;

    /** エラー、または処理失敗 */
    public static final int STATUS_NG = 9;

    /** メンバー権限がない */
    public static final int STATUS_NOT_HAVE_MEMBER_AUTHORITY = 10;

    /** 停止中アカウント */
    public static final int STATUS_STOPPING_ACCOUNT = 11;

    /** 既に申込み済み */
    public static final int STATUS_ALREADY_APPLIED = 20;

    /** 権限がない */
    public static final int STATUS_NOT_HAVE_AUTHORITY = 21;

    /** 最大数を超えている */
    public static final int STATUS_OVER_MAX_COUNT = 22;
    
    
    /** キャンペーン種別：パスコードチェック */
    public static final int CAMPAIGN_TYPE_CHECK_PASSCODE = 0;
    
    /** キャンペーン種別：パスコードの配布 */
    public static final int CAMPAIGN_TYPE_DISTRIBUTE_PASSCODE = 1;
    
    /** キャンペーン種別：権利の購入 */
    public static final int CAMPAIGN_TYPE_PURCHASE_RIGHT = 2;
    
    /** キャンペーン種別：保有権利 */
    public static final int CAMPAIGN_TYPE_HAVE_RIGHT = 3;
    
    /**
     * One listener is shared by all three requests, and each request replaces it. A response still
     * pending from an earlier request goes to the most recently passed listener.
     */
    private OnAppCampaignManagerEventListener mListener;

    /**
     * リスナに結果を伝える
     * 
     * @param eventType
     *            イベントコード
     * @param apiHandle
     *            ApiBaseのハンドル
     * @param e
     *            エラー情報。エラーが発生した場合。
     */
    private void callListener(int eventType, ApiHandle apiHandle, Exception e) {
		// With no listener set, the result is dropped without notice.
		if (mListener != null) {
			mListener.onReceived(this, eventType, apiHandle, e);
		}
    }

    /**
     * app/campaignを呼び出す
     * 
     * @param domain
     * @param passcode
     * @param l
     */
    public void apply(String domain, String passcode,
            OnAppCampaignManagerEventListener l) {
        mListener = l;
        try {
            ApiHandle handle = new ApiHandle(new AppCampaign(domain, passcode, false,
                    this), AppCampaign.class);
            // This manager is passed as the API's event receiver, so the result comes back through
            // onReceived(AppCampaign).
            handle.call();
        } catch (ApiException e) {
            IXVATROApplication.printStackTrace(this, e);
            // On failure the listener gets a null handle plus the exception, and the ApiBaseManager
            // getters treat that handle as failed.
            callListener(EVENT_TYPE_APPCAMPAIGN, null, e);
        }
    }

    /**
     * Wraps the finished API object in a new handle. The exception passed on is whatever the API
     * recorded before its response, or null.
     */
    @Override
    public void onReceived(AppCampaign campaign) {
        ApiHandle handle = new ApiHandle(campaign, AppCampaign.class);
        callListener(EVENT_TYPE_APPCAMPAIGN, handle, campaign.getLastException());
    }

    /**
     * キャンペーンAPIの戻り値を取得
     * 
     * @param apiHandle
     * @return キャンペーンAPIの戻り値。
     */
    public AppCampaign getAppCampaign(ApiHandle apiHandle) {
        // Returns null when the handle is null (a failed request) or wraps a different API class.
        return apiHandle == null ? null : (AppCampaign) apiHandle.getApiBase(AppCampaign.class);
    }

    /**
     * AppCampaignAPIの戻り値のデータリストを取得
     * 
     * @param apiHandle
     * @return データのList
     */
    public List<AppCampaign.AppCampaignData> getAppCampaignData(ApiHandle apiHandle) {
        AppCampaign appCam = getAppCampaign(apiHandle);
		// When the handle belongs to another API, a new empty list is returned instead of null.
		if (appCam == null) {
			return new ArrayList<AppCampaign.AppCampaignData>();
		}
        return appCam.getData();
    }

	/**
     * app/campdistcdを呼び出す
     * 
     * @param domain
     * @param l
     */
    public void getCampDistCode(String domain,
            OnAppCampaignManagerEventListener l) {
        mListener = l;
        try {
            ApiHandle handle = new ApiHandle(new AppCampDistCd(domain, false,
                    this), AppCampaign.class);
            handle.call();
        } catch (ApiException e) {
            IXVATROApplication.printStackTrace(this, e);
            // The handle is null because no response exists.
            callListener(EVENT_TYPE_APPCAMPDISTCD, null, e);
        }
    }

    @Override
    public void onReceived(AppCampDistCd appCampDistCd) {
        ApiHandle handle = new ApiHandle(appCampDistCd, AppCampDistCd.class);
        // The event type here matches the failure path in getCampDistCode, so listeners see one
        // code for both outcomes.
        callListener(EVENT_TYPE_APPCAMPDISTCD, handle, appCampDistCd.getLastException());
    }

    /**
     * AppCampDistCdAPIの戻り値を取得
     * 
     * @param apiHandle
     * @return AppCampDistCdAPIの戻り値。
     */
    public AppCampDistCd getAppCampDistCd(ApiHandle apiHandle) {
        return apiHandle == null ? null : (AppCampDistCd) apiHandle.getApiBase(AppCampDistCd.class);
    }

    /**
     * AppCampDistCdAPIの戻り値のデータリストを取得
     * 
     * @param apiHandle
     * @return データのList
     */
    public List<AppCampDistCd.AppCampDistCdData> getAppCampDistCdData(
            ApiHandle apiHandle) {
        AppCampDistCd appCampDistCd = getAppCampDistCd(apiHandle);
		if (appCampDistCd == null) {
			return new ArrayList<AppCampDistCd.AppCampDistCdData>();
		}
        return appCampDistCd.getData();
    }
    
    /**
     * app/campinfoを呼び出す
     * 
     * @param campType 取得条件
     * @param l
     */
    public void getCampaignInfo(int campType,
            OnAppCampaignManagerEventListener l) {
        mListener = l;
        try {
            // campType is passed unchanged to AppCampInfo.
            ApiHandle handle = new ApiHandle(new AppCampInfo(campType, false,
                    this), AppCampInfo.class);
            handle.call();
        } catch (ApiException e) {
            IXVATROApplication.printStackTrace(this, e);
            // The handle is null because no response exists.
            callListener(EVENT_TYPE_APPCAMPINFO, null, e);
        }
    }

    @Override
    public void onReceived(AppCampInfo appCampInfo) {
        ApiHandle handle = new ApiHandle(appCampInfo, AppCampInfo.class);
        // The event type here matches the failure path in getCampaignInfo.
        callListener(EVENT_TYPE_APPCAMPINFO, handle, appCampInfo.getLastException());
    }

    /**
     * AppCampInfoAPIの戻り値を取得
     * 
     * @param apiHandle
     * @return AppCampInfoAPIの戻り値。
     */
    public AppCampInfo getAppCampInfo(ApiHandle apiHandle) {
        return apiHandle == null ? null : (AppCampInfo) apiHandle.getApiBase(AppCampInfo.class);
    }

    /**
     * AppCampInfoAPIの戻り値のデータリストを取得
     * 
     * @param apiHandle
     * @return データのList
     */
    public List<AppCampInfo.AppCampInfoData> getAppCampInfoData(
            ApiHandle apiHandle) {
        AppCampInfo appCampInfo = getAppCampInfo(apiHandle);
		if (appCampInfo == null) {
			return new ArrayList<AppCampInfo.AppCampInfoData>();
		}
        return appCampInfo.getData();
    }
}
