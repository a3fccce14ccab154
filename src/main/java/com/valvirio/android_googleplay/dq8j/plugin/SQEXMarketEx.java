/*
 * Wraps a campaign library for a caller that polls. The constructor initializes the library and
 * registers a hashed device value. Each of three requests (campaign list, distribution codes, code
 * authentication) is started by a Start method that returns at once. The library's callback turns
 * the response into a CAMPAIGN_ERROR code in the shared mErrCode, stores the result list on
 * success and sets that request's done flag last. Callers poll the matching IsEnd method, then
 * read GetError and the matching getter; two requests running at once let the later callback
 * overwrite the earlier error.
 */
package com.valvirio.android_googleplay.dq8j.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.AppCampaignManager;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.utils.Misc;

public class SQEXMarketEx {
	/**
	 * Codes returned by GetError: 0 means the last finished request succeeded, and the others come
	 * from the callbacks below or from a missing campaign manager.
	 */
	static final int CAMPAIGN_ERROR_NONE = 0;					
	static final int CAMPAIGN_ERROR_SERVER_MAINTENACNCE = 1;	//メンテナンス中
	static final int CAMPAIGN_ERROR_NETWORK = 2;				//通信失敗した
	static final int CAMPAIGN_ERROR_PARAMETER = 3;				//入力パラメータ不正
	static final int CAMPAIGN_ERROR_SERVER_VERIFICATION = 4;	//サーバー側のチェックエラー
	static final int CAMPAIGN_ERROR_DOWNLOAD_CANCEL = 5;		//コレクションアQRコードのダウンロードをキャンセルした
	static final int CAMPAIGN_ERROR_MEMORY_SHORTAGE = 6;		//メモリ不足
	static final int CAMPAIGN_ERROR_DIST_ENDED = 7;				//既にキャンペーン期間が終了した(配布用)
	static final int CAMPAIGN_ERROR_DIST_UNEXIST = 8;			//存在しない(配布用)
	static final int CAMPAIGN_ERROR_DIST_NG_MEMBER_ONLY = 9;	//会員ではないユーザはifがかからない(配布用)
	static final int CAMPAIGN_ERROR_DIST_NG_REACHEDMAX = 10;	//配布可能な回数に達した(配布用)
	static final int CAMPAIGN_ERROR_DIST_NG = 11;				//その他DB登録エラー(配布用)
	static final int CAMPAIGN_ERROR_AUTH_UNMATCH = 12;			//キャンペーンのステータスと認証コードのステータスが一致しない(認証)
	static final int CAMPAIGN_ERROR_AUTH_USED = 13;				//認証コードは使用済みになっている(認証)
	static final int CAMPAIGN_ERROR_AUTH_ENDED = 14;			//既にキャンペーン期間が終了した(認証)
	static final int CAMPAIGN_ERROR_AUTH_UNEXIST = 15;			//存在しない(認証)
	static final int CAMPAIGN_ERROR_AUTH_NG_MEMBER_ONLY = 16;	//会員ではないユーザはifがかからない(認証)
	static final int CAMPAIGN_ERROR_AUTH_NG = 17;				//その他DB登録エラー(認証)
	static final int CAMPAIGN_ERROR_SAVEDATA_FAIL = 18;			//セーブデータの読み込みに失敗した
	static final int CAMPAIGN_ERROR_OTHER = 19;					//その他のエラー

	/**
	 * There is one done flag per request; each Start method clears its own flag, and only that
	 * request's callback sets it to true.
	 */
	private boolean mISEndGetCampaignInfo, mIsEndGetCampaignDistCode, mIsEndAuthCode;
	/**
	 * Shared by the constructor and all three requests; it holds whatever the last callback or
	 * check wrote.
	 */
	private int mErrCode;
	/**
	 * These start as empty lists, so getters called before any successful response report a count
	 * of 0 rather than returning null.
	 */
	private CampaignInfo mCampaignInfo = new CampaignInfo(0);
	private CampaignDistCode mCampaignDistCode = new CampaignDistCode(0);
	private CampaignData mCampaignData = new CampaignData(0);
	private AppCampaignManager mAppCampaignManager;
	private Context mContext;
	private static final String TAG = "Unity";
	/**
	 * Always false, so every if(LOG) logging call is skipped.
	 */
	private final static Boolean LOG = false; 

	//
	// 指定されたURLをブラウザで開く
	//
	public void CallBrowser( String str ){
		// Uses the application context captured in the constructor.
		Misc.callBrowser(mContext, str);
	}

	// バイト列を16進文字列化（各バイトに位置に応じた値を加算する）
	private String GetHexString(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < bytes.length; ++i){
			// Adds 0x42 plus the index to each byte, keeps the low 8 bits and writes the result
			// without zero padding, so a result below 0x10 gives one digit. For example, byte 0xB0
			// at index 0 gives -80+66 = -14, masked to 0xF2 and written "f2", while 0xBE at index
			// 0 gives 0 and is written "0".
			builder.append(Integer.toHexString((bytes[i]+(0x42+i)) & 0xff ));
		}
		return builder.toString();
	}

	public SQEXMarketEx(Activity activity, String code) {

		if(LOG)Log.i("SQEXMK", activity.getIntent().toString());

		// Keeps the application context rather than the activity for the later browser calls.
		mContext = activity.getApplicationContext();
		
		try {
			if(LOG)Log.d(TAG, "ApiBase.init() call");

			// Must run before InfoManager is used below; a failure here or in the hashing is
			// caught and printed, sets no error code and does not stop construction.
			ApiBase.init(activity, code, "dq8", "gpapp", "common", "YOUR_SQEX_MARKET_KEY");

			InfoManager mInfoManager = InfoManager.getInfoManager();
			
			//XCの生成
			while(mInfoManager.isInitialized() == false){
				if(LOG)Log.i(TAG, "NotInitialized!");
			}

			String deviceId = mInfoManager.getAndroidId();
			byte saltBytes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			// The salt bytes go through the same per-position encoding before they are used as the
			// hash seed.
			String seed = GetHexString(saltBytes);
			
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			StringBuffer sb = new StringBuffer();
			sb.append(deviceId);
			sb.append(seed);
			// Hashes the Android ID followed by the encoded seed with MD5, taking the string bytes
			// in the platform default charset. The 16-byte digest is then encoded by GetHexString,
			// so the XC is at most 32 characters and shorter when some result byte is below 0x10.
			messageDigest.update(sb.toString().getBytes());
			String xc = GetHexString(messageDigest.digest());
			// Hands the XC to InfoManager, from which getXC reads it back.
			mInfoManager.setXC(xc);

			if(LOG)Log.i(TAG, "xc : " + mInfoManager.getXC());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mAppCampaignManager = new AppCampaignManager();
		if(mAppCampaignManager == null){
			//初期化失敗
			mErrCode = CAMPAIGN_ERROR_MEMORY_SHORTAGE;
		}
	}
	
	public String GetLibVersion()
	{
		String rvalue;
		// Calls getLibVersion twice and returns a fixed text when the library reports null.
		if( ApiBase.getLibVersion() != null) {
			rvalue = ApiBase.getLibVersion(); 
		}
		else{
			rvalue = "Dummy String";
		}
		return rvalue;
	}

	public boolean StartGetCampaignInfo()
	{
		// 広告管理ツールセット処理
		mISEndGetCampaignInfo = false;
		// The done flag is cleared before this check, so after a false return IsEndGetCampaignInfo
		// stays false until a later start succeeds and its callback finishes.
		if(mAppCampaignManager == null){
			//初期化失敗
			mErrCode = CAMPAIGN_ERROR_MEMORY_SHORTAGE;
			return false;
		}
		// Requests the current campaign list; the method returns true once the request is issued,
		// and the outcome arrives later in onReceived.
		mAppCampaignManager.getCampaignInfo( AppCampaignManager.CAMPAIGN_LIST_TYPE_CURRENT, new AppCampaignManager.OnAppCampaignManagerEventListener()
				{
					@Override
					public void onReceived(AppCampaignManager iAppCampaignManager, int mode,
							ApiBaseManager.ApiHandle iHandle, Exception error) {

						int iResult = iAppCampaignManager.getResponceCode(iHandle);
						
						// Only RESULT_SUCCESS replaces mCampaignInfo, even when the list is empty;
						// any other result keeps the previous list and only sets the error code.
						if(iResult == ApiBase.RESULT_SUCCESS)
						{
							List<AppCampInfo.AppCampInfoData> mList = iAppCampaignManager.getAppCampInfoData(iHandle);
							if(LOG)Log.i(TAG, "StartGetCampaignInfo() size = " + String.valueOf(mList.size()));
							// The list size serves only as the initial capacity; entries are added
							// one by one below.
							mCampaignInfo = new CampaignInfo( mList.size() ); 
							for( AppCampInfo.AppCampInfoData data : mList ) {
								mCampaignInfo.AddData( data );
							}
							mErrCode = CAMPAIGN_ERROR_NONE;
						}
						else if(iResult == ApiBase.RESULT_MAINTENANCE)
						{	
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_MAINTENANCE");		
							mErrCode = CAMPAIGN_ERROR_SERVER_MAINTENACNCE;
						}
						else if(iResult == ApiBase.RESULT_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_NG");									
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}
						else if(iResult == ApiBase.RESULT_SESSION_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_SESSION_NG");
							// A session failure is reported as a network error.
							mErrCode = CAMPAIGN_ERROR_NETWORK;
						}
						else
						{
							// Any result not matched above is also reported as
							// CAMPAIGN_ERROR_OTHER, the same code used for RESULT_NG.
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}
						
						// Set last, after the error code and any stored list, so the flag marks
						// the end of all work for this request.
						mISEndGetCampaignInfo = true;
					}
				});
		return true;
	}

	/**
	 * Returns the stored object itself; a later successful request assigns a new object, so one
	 * already handed out keeps its old entries.
	 */
	public CampaignInfo GetCampaignInfo()
	{ 
		if(LOG)Log.w(TAG, "GetCampaignInfo()");
		return mCampaignInfo; 
	}

	public boolean IsEndGetCampaignInfo()
	{
		if(LOG)Log.w(TAG, "IsEndGetCampaignInfo()" + ( mISEndGetCampaignInfo ? "true" : "false" ) );
	    return mISEndGetCampaignInfo; 
	}
	
	/*
	 * キャンペーンコード情報取得処理
	 */
	public boolean StartGetCampaignDistCode( String iCampaignId )
	{
		// 広告管理ツールセット処理
		mIsEndGetCampaignDistCode = false;
		// As in StartGetCampaignInfo, a false return leaves the done flag cleared.
		if(mAppCampaignManager == null){
			//初期化失敗
			mErrCode = CAMPAIGN_ERROR_MEMORY_SHORTAGE;
			return false;
		}
		// Requests the distribution codes for the given campaign ID; the results arrive in
		// onReceived.
		mAppCampaignManager.getCampDistCode( iCampaignId, new AppCampaignManager.OnAppCampaignManagerEventListener()
				{
					@Override
					public void onReceived(AppCampaignManager iAppCampaignManager, int iReturnCode,
							ApiBaseManager.ApiHandle iHandle, Exception iException)
					{
						int iResult = iAppCampaignManager.getResponceCode(iHandle);
						
						if(iResult == ApiBase.RESULT_SUCCESS)
						{
							List<AppCampDistCd.AppCampDistCdData> mList = iAppCampaignManager.getAppCampDistCdData(iHandle);
							// Built locally and stored only if every entry has STATUS_OK, so a
							// failed response never leaves a partial list behind.
							CampaignDistCode code = new CampaignDistCode(mList.size());
							mErrCode = CAMPAIGN_ERROR_NONE;
							for(AppCampDistCd.AppCampDistCdData data : mList)
							{
								// Each non-OK status maps to its own distribution error, and any
								// unknown status maps to CAMPAIGN_ERROR_DIST_NG.
								switch(data.status)
								{
								case AppCampaignManager.STATUS_OK:
									code.AddData( data );
									mErrCode = CAMPAIGN_ERROR_NONE;
									break;
								case AppCampaignManager.STATUS_NOT_HAVE_MEMBER_AUTHORITY:
									mErrCode = CAMPAIGN_ERROR_DIST_NG_MEMBER_ONLY;
									break;
								case AppCampaignManager.STATUS_CAMPAIGN_IS_OVER:
									mErrCode = CAMPAIGN_ERROR_DIST_ENDED;
									break;
								case AppCampaignManager.STATUS_OVER_MAX_COUNT:
									mErrCode = CAMPAIGN_ERROR_DIST_NG_REACHEDMAX;
									break;
								case AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS:
									mErrCode = CAMPAIGN_ERROR_DIST_UNEXIST;
									break;
								default:
									mErrCode = CAMPAIGN_ERROR_DIST_NG;
									break;
								}
								// Stops at the first non-OK entry. For example, statuses OK,
								// CAMPAIGN_IS_OVER, OK end on the second entry with
								// CAMPAIGN_ERROR_DIST_ENDED; the third is never read and the
								// stored codes stay as they were.
								if( mErrCode != CAMPAIGN_ERROR_NONE ) {
									break;
								}
							}
							// An empty list is a success and replaces the stored one.
							if( mErrCode == CAMPAIGN_ERROR_NONE ) {
								mCampaignDistCode = code;
							}
						}
						else if(iResult == ApiBase.RESULT_MAINTENANCE)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode() = RESULT_MAINTENANCE");		
							mErrCode = CAMPAIGN_ERROR_SERVER_MAINTENACNCE;
						}
						else if(iResult == ApiBase.RESULT_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode() = RESULT_NG");									
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}
						else if(iResult == ApiBase.RESULT_SESSION_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode() = RESULT_SESSION_NG");
							mErrCode = CAMPAIGN_ERROR_NETWORK;
						}
						else
						{
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}

						// Set last, after the error code and any stored codes.
						mIsEndGetCampaignDistCode = true;
					}
				});
		return true;
	}

	public CampaignDistCode GetCampaignDistCode()
	{
		if(LOG)Log.w(TAG, "GetCampaignDistCode()");
		return mCampaignDistCode; 
	}
	
	public boolean IsEndGetCampaignDistCode()
	{
		if(LOG)Log.w(TAG, "IsEndGetCampaignDistCode() = " + (mIsEndGetCampaignDistCode ? "true" : "false") );
		return mIsEndGetCampaignDistCode;
	}

	//
	// 広告管理ツール・アプリキャンペーン連携からアプリ認証情報取得処理
	//
	public boolean StartAuthCode(String iId, String iCode)
	{	
		// 広告管理ツールセット処理
		mIsEndAuthCode = false;
		// A false return leaves IsEndAuthCode false.
		if(mAppCampaignManager == null){
			//初期化失敗
			mErrCode = CAMPAIGN_ERROR_MEMORY_SHORTAGE;
			return false;
		}
		// Submits the ID and code for authentication; the callback mirrors the distribution-code
		// one but maps statuses to the AUTH error codes.
		mAppCampaignManager.apply( iId, iCode, new AppCampaignManager.OnAppCampaignManagerEventListener() 
			{
				@Override
				public void onReceived(AppCampaignManager iAppCampaignManager, int iReturnCode,
						ApiBaseManager.ApiHandle iHandle, Exception iErr)
				{	
					int iResult = iAppCampaignManager.getResponceCode(iHandle);
					if(iResult == ApiBase.RESULT_SUCCESS)
					{
						List<AppCampaign.AppCampaignData> iList = iAppCampaignManager.getAppCampaignData(iHandle);
						// Filled locally and published only when every entry is STATUS_OK.
						CampaignData data = new CampaignData( iList.size() );
						mErrCode = CAMPAIGN_ERROR_NONE;
						for(AppCampaign.AppCampaignData iData : iList)
						{
							// Maps each entry's status; any status not listed becomes
							// CAMPAIGN_ERROR_AUTH_NG.
							switch(iData.status)
							{
							case AppCampaignManager.STATUS_OK:
								data.AddData( iData );
								mErrCode = CAMPAIGN_ERROR_NONE;
								if(LOG)Log.d(TAG, "returnInfo1 = " + (iData.returnInfo1 != null ? iData.returnInfo1 : "null" ));
								if(LOG)Log.d(TAG, "returnInfo2 = " + (iData.returnInfo2 != null ? iData.returnInfo2 : "null" ));
								if(LOG)Log.d(TAG, "returnInfo3 = " + (iData.returnInfo3 != null ? iData.returnInfo3 : "null" ));
								break;
							case AppCampaignManager.STATUS_CONFLICTING_PASSCODE:
								mErrCode = CAMPAIGN_ERROR_AUTH_UNMATCH;
								break;
							case AppCampaignManager.STATUS_USED_PASSCODE:
								mErrCode = CAMPAIGN_ERROR_AUTH_USED;
								break;
							case AppCampaignManager.STATUS_CAMPAIGN_IS_OVER:
								mErrCode = CAMPAIGN_ERROR_AUTH_ENDED;
								break;
							case AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS:
								mErrCode = CAMPAIGN_ERROR_AUTH_UNEXIST;
								break;
							case AppCampaignManager.STATUS_NOT_HAVE_MEMBER_AUTHORITY:
								mErrCode = CAMPAIGN_ERROR_AUTH_NG_MEMBER_ONLY;
								break;
							default:
								mErrCode = CAMPAIGN_ERROR_AUTH_NG;
								break;
							}

							// The first non-OK entry ends the loop with its error, so later
							// entries are not checked and mCampaignData keeps its previous
							// contents.
							if( mErrCode != CAMPAIGN_ERROR_NONE ) {
								break;
							}
						}
						// An empty list is also a success and is stored.
						if( mErrCode == CAMPAIGN_ERROR_NONE ) {
							mCampaignData = data; 
						}
					}
					else
					{
						// Non-success results use the same mapping as the other two requests:
						// maintenance stays maintenance, a session failure becomes a network
						// error, and everything else becomes CAMPAIGN_ERROR_OTHER.
						if(iResult == ApiBase.RESULT_MAINTENANCE)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_MAINTENANCE");		
							mErrCode = CAMPAIGN_ERROR_SERVER_MAINTENACNCE;
						}
						else if(iResult == ApiBase.RESULT_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_NG");									
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}
						else if(iResult == ApiBase.RESULT_SESSION_NG)
						{
							if(LOG)Log.w(TAG, "iAppCampaignManager.getResponceCode(iHandle) = RESULT_SESSION_NG");
							mErrCode = CAMPAIGN_ERROR_NETWORK;
						}
						else
						{
							mErrCode = CAMPAIGN_ERROR_OTHER;
						}
					}
					// Reached on every result path, so polling ends once the callback has run.
					mIsEndAuthCode = true;
				}
		});
		return true;
	}
	
	public CampaignData GetAuthCode()
	{
		if(LOG)Log.w(TAG, "GetAuthCode()");
		return mCampaignData; 
	}

	public boolean IsEndAuthCode()
	{
		if(LOG)Log.w(TAG, "IsEndAuthCode() = " + ( mIsEndAuthCode ? "true" : "false" ) );
		return mIsEndAuthCode;
	}
	
	/**
	 * Returns the code from whichever request or check wrote last, so read it right after the
	 * matching IsEnd method turns true and before starting another request.
	 */
	public int GetError()
	{
		return mErrCode;
	}

	//
	// アプリキャンペーン情報クラス定義
	//
	public class CampaignInfo
	{
		/**
		 * As a non-static inner class, each instance belongs to an SQEXMarketEx. Every getter
		 * reads a field of the entry at index and throws IndexOutOfBoundsException when index is
		 * negative or not below GetCount().
		 */
		private ArrayList<AppCampInfo.AppCampInfoData> list;
		// 
		// 引    数：キャンペーンリスト内に含まれるキャンペーンの数
		// 戻 り 値：キャンペーンリスト(キャンペーンの数)
		//
		public CampaignInfo( int size )
		{
			// The size sets only the initial capacity; GetCount reflects the entries actually
			// added.
			list = new ArrayList<AppCampInfo.AppCampInfoData>( size );
		}
		//
		// 引    数：キャンペーン情報データ
		//
		public void AddData( AppCampInfo.AppCampInfoData data )
		{
			list.add( data );
		}
		//
		// 引    数：無し
		// 戻 り 値：キャンペーン件数
		//
		public int GetCount()
		{
			return list.size();
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：キャンペーンID
		//
		public String GetCampaignId( int index )
		{
			return list.get(index).campaignId;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：キャンペーン名
		//
		public String GetCampaignName( int index )
		{
			return list.get(index).campaignName;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：ステータス
		//
		public int GetStatus( int index )
		{
			return list.get(index).status;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：会員種別
		//
		public int GetMemberType( int index )
		{
			return list.get(index).memberType;
		}
	    //
	    // 引    数：検索対象のリスト内インデックス
		// 戻 り 値：キャンペーン種別
	    //
	    public int GetCampaignType( int index )
	    {
	    	return list.get(index).campaignType;
	    }
	    //
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：キャンペーン開始日
	    //
	    public Date GetStartDate( int index )
	    {
	    	// Returns the stored Date object itself, so changes a caller makes to it show in later
	    	// reads.
	    	return list.get(index).startDate;
	    }
	    //
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：キャンペーン終了日
	    //
	    public Date GetEndDate( int index )
	    {
	    	return list.get(index).endDate;
	    }
	    //
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：メッセージ１
	    //
	    public String GetMsg1( int index )
	    {
	    	return list.get(index).msg1;
	    }
	    //
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：メッセージ２
	    //
	    public String GetMsg2( int index )
	    {
	    	return list.get(index).msg2;
	    }
	    //
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：メッセージ３
	    //
	    public String GetMsg3( int index )
	    {
	    	return list.get(index).msg3;
	    }
	}
	//
	// キャンペーンコード情報クラス定義
	//
	public class CampaignDistCode
	{
		private ArrayList<AppCampDistCd.AppCampDistCdData> list;
		// 
		// 引    数：コードリスト内に含まれるコードの数
		// 戻 り 値：コードリスト(コードの数)
		//
		public CampaignDistCode( int size )
		{
			// Apart from the empty initial instance, these are built in the distribution-code
			// callback and published only when every entry was OK; the index rules match
			// CampaignInfo.
			list = new ArrayList<AppCampDistCd.AppCampDistCdData>( size );
		}
		//
		// 引    数：コード情報データ
		//
		public void AddData( AppCampDistCd.AppCampDistCdData data )
		{
			list.add( data );
		}
		//
		// 引    数：無し
		// 戻 り 値：コード件数
		//
		public int GetCount()
		{
			return list.size();
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：キャンペーンID
		//
		public String GetCampaignId( int index )
		{
			return list.get(index).campaignId;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：配布キャンペーンID
		//
		public String GetDistCampaignId( int index )
		{
			return list.get(index).distCampaignId;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：ステータス
		//
		public int GetStatus( int index )
		{
			return list.get(index).status;
		}
		//
	    // 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンコード
	    //
	    public String GetReturnCode( int index )
	    {
	    	return list.get(index).returnCode;
	    }
	}

	//
	// アプリキャンペーンデータクラス定義
	//
	public class CampaignData
	{
		/**
		 * Holds the authentication results added in the StartAuthCode callback; the getters have
		 * the same index bounds as the other two wrappers.
		 */
		private ArrayList<AppCampaign.AppCampaignData> list;
		// 
		// 引    数：認証コードリスト内に含まれるコードの数
		// 戻 り 値：認証コードリスト(コードの数)
		//
		public CampaignData( int size )
		{
			list = new ArrayList<AppCampaign.AppCampaignData>( size );
		}
		//
		// 引    数：認証コードリスト内に含まれる認証コード情報データ
		//
		public void AddData( AppCampaign.AppCampaignData data )
		{
			list.add( data );
		}
		//
		// 引    数：無し
		// 戻 り 値：認証コード件数
		//
		public int GetCount()
		{
			return list.size();
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：キャンペーンID
		//
		public String GetCampaignId( int index )
		{
			return list.get(index).campaignId;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：Pass Code
		//
		public String GetPasscode( int index )
		{
			return list.get(index).passcode;
		}
		//
		// 引    数：検索対象のリスト内インデックス
		// 戻 り 値：ステータス
		//
		public int GetStatus( int index )
		{
			return list.get(index).status;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：対象
		//
		public int GetRestype( int index )
		{
			return list.get(index).restype;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンコード
		//
		public String GetReturnCode( int index )
		{
			return list.get(index).returnCode;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンGrp
		//
		public String GetReturnGrp( int index )
		{
			return list.get(index).returnGrp;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンキャンペーン情報１
		//
		public String GetReturnInfo1( int index )
		{
			// The three return-info values are returned as stored and can be null, which the
			// logging in StartAuthCode checks for.
			return list.get(index).returnInfo1;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンキャンペーン情報２
		//
		public String GetReturnInfo2( int index)
		{
			return list.get(index).returnInfo2;
		}
		//
		// 引    数：検索するリスト内インデックス
		// 戻 り 値：リターンキャンペーン情報３
		//
		public String GetReturnInfo3( int index )
		{
			return list.get(index).returnInfo3;
		}
	}
}
