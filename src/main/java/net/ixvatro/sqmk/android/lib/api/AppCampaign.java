/*
 * Sends a campaign id and passcode with device details in a POST request and turns the returned
 * campaign array into AppCampaignData entries in mData. The constructor stores the inputs and can
 * send the request at once. callApi assembles the fields. responceApi or responceFail then refills
 * or empties mData before handing this object to the listener.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCampaign extends ApiBase {
	
	public interface OnAppCampaignEvent{
		void onReceived(AppCampaign p);
	}
		
	private String mCampaignId;
	private String mPasscode;
	private OnAppCampaignEvent mListener;
	private List<AppCampaignData> mData;
	
	public AppCampaign(String campaignId, String passcode, boolean autoCall, OnAppCampaignEvent dl) throws ApiException{
		mData = new ArrayList<AppCampaignData>();
		mCampaignId = campaignId;
		mPasscode = passcode;
		mListener = dl;
		if (autoCall) call();
	}

	@Override
	protected void callApi() throws Exception {
		// Unlike the list request in AppCampInfo, parameters start from an empty map instead of
		// getDefaultParam. The bin id, version string and XC are added from getInfoManager.
		HashMap<String, String> ps = new HashMap<String, String>();
		ps.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID, mCampaignId);
		ps.put(IXVATROTags.HTTP_PARAM_PASSCODE, mPasscode);
		ps.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
		ps.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
		ps.put(IXVATROTags.HTTP_PARAM_XC, getInfoManager().getXC());
		// The fields go as the third argument of postHttpOth, while the URI is built with null
		// parameters.
		postHttpOth(IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_CAMPAIGN_PATH), null), null, ps);
	}
	
	public String getCampaignId(){
		return mCampaignId;
	}

	public String getPasscode(){
		return mPasscode;
	}

	public List<AppCampaignData> getData(){
		return mData;
	}
	
	/**
	 * A null body returns false with no callback. Each array entry is parsed on its own, so a bad
	 * entry is dropped while later ones still load. A missing array yields an empty list, yet the
	 * listener is still called and true is returned.
	 */
	@Override
	protected boolean responceApi(JSONObject json) {
		mData.clear();
		if (json == null) return false;
		try{
			JSONArray jdatas = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
			for (int i = 0; i < jdatas.length(); i++){
				try{
					AppCampaignData data = new AppCampaignData();
					JSONObject js = jdatas.getJSONObject(i);
					data.campaignId = getValue(js, IXVATROTags.JSON_TAG_CAMPAIGNID);				
					data.passcode = getValue(js, IXVATROTags.JSON_TAG_PASSCODE);				
					data.status = getIntValue(js, IXVATROTags.JSON_TAG_STATUS);		
					data.restype = getIntValue(js, IXVATROTags.JSON_TAG_RES_TYPE);
					data.returnGrp = getValue(js, IXVATROTags.JSON_TAG_RETURN_GRP);
					data.returnCode = getValue(js, IXVATROTags.JSON_TAG_RETURN_CODE);
					data.returnInfo1 = getValue(js, IXVATROTags.JSON_TAG_RETURN_INFO1);
					data.returnInfo2 = getValue(js, IXVATROTags.JSON_TAG_RETURN_INFO2);
					data.returnInfo3 = getValue(js, IXVATROTags.JSON_TAG_RETURN_INFO3);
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
	 * The listener hears of a failure only when there is no body, so a failed request with a JSON
	 * body produces no callback at all.
	 */
	@Override
	protected void responceFail(JSONObject json) {
		mData.clear();
		if (mListener == null) return;
		if (json == null){
			mListener.onReceived(this);
		}
	}	


	public class AppCampaignData{
		public String campaignId;
		public String passcode;
		public int status;
		public int restype;
		public String returnGrp;
		public String returnCode;
		public String returnInfo1;
		public String returnInfo2;
		public String returnInfo3;
	}
}
