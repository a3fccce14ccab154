/*
 * Fetches a list of campaign records for one list type with an HTTP GET and turns each JSON entry
 * into an AppCampInfoData held in mData. The constructor stores the request inputs and can start
 * the request at once. callApi builds the query. responceApi or responceFail then refills or
 * empties mData and hands this object to the listener, which reads the results through getData.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCampInfo extends ApiBase {
	
	public interface OnAppCampInfoEvent{
		void onReceived(AppCampInfo p);
	}
		
	private int mListType;
	private OnAppCampInfoEvent mListener;
	private List<AppCampInfoData> mData;
	
	/**
	 * The list is created before call() so the response handlers can clear it even when the
	 * request starts here. With autoCall false, the caller must start the request later.
	 */
	public AppCampInfo(int listType, boolean autoCall, OnAppCampInfoEvent dl) throws ApiException{
		mData = new ArrayList<AppCampInfoData>();
		mListType = listType;
		mListener = dl;
		if (autoCall) call();
	}

	@Override
	protected void callApi() throws Exception {
		HashMap<String, String> ps = getDefaultParam(false);
		ps.put(IXVATROTags.HTTP_PARAM_LIST_TYPE, String.valueOf(mListType));
		ps.put(IXVATROTags.HTTP_PARAM_DIST, IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);
		getHttp(IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_CAMPINFO_PATH), ps), null, null);
	}
	
	public int getListType(){
		return mListType;
	}

	public List<AppCampInfoData> getData(){
		return mData;
	}
	
	/**
	 * A null body returns false with no callback. A missing campaign array leaves mData empty, but
	 * the listener is still notified and true is returned. An entry that fails to parse is
	 * skipped, so mData can be shorter than the array.
	 */
	@Override
	protected boolean responceApi(JSONObject json) {
		mData.clear();
		if (json == null) return false;
		try{
			JSONArray jdatas = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
			for (int i = 0; i < jdatas.length(); i++){
				try{
					AppCampInfoData data = new AppCampInfoData();
					JSONObject js = jdatas.getJSONObject(i);
					data.campaignId = getValue(js, IXVATROTags.JSON_TAG_CAMPAIGNID);
					data.campaignName = getValue(js, IXVATROTags.JSON_TAG_CAMPAIGN_NAME);
					data.status = getIntValue(js, IXVATROTags.JSON_TAG_STATUS);
					data.memberType = getIntValue(js, IXVATROTags.JSON_TAG_MEMBER_TYPE);
					data.campaignType = getIntValue(js, IXVATROTags.JSON_TAG_CAMPAIGN_TYPE);
					data.startDate = getDateValue(js, IXVATROTags.JSON_TAG_START_DATE);
					data.endDate = getDateValue(js, IXVATROTags.JSON_TAG_END_DATE);
					data.msg1 = getValue(js, IXVATROTags.JSON_TAG_MSG_1);
					data.msg2 = getValue(js, IXVATROTags.JSON_TAG_MSG_2);
					data.msg3 = getValue(js, IXVATROTags.JSON_TAG_MSG_3);
					mData.add(data);
				}catch(JSONException e){					
				}
			}
		}catch(JSONException e){
		}
		if (mListener != null) mListener.onReceived(this);
		return true;
	}

	
	/**
	 * Only a failure without a body notifies the listener; a failure that carries a JSON body
	 * empties mData without a callback.
	 */
	@Override
	protected void responceFail(JSONObject json) {
		mData.clear();
		if (mListener == null) return;
		if (json == null){
			mListener.onReceived(this);
		}
	}	


	public class AppCampInfoData{
		public String campaignId;
		public String campaignName;
		public int status;
		public int memberType;
		public int campaignType;
		public Date startDate;
		public Date endDate;
		public String msg1;
		public String msg2;
		public String msg3;
	}
}
