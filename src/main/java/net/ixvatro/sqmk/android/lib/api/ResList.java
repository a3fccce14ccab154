/*
 * Requests the resource list for one resource group, records the server's message, error code,
 * URL, version and key, and builds a ResItem for each listed entry. callApi clears mItems and
 * sends the request. responceApi fills the fields and calls the listener with a null exception. A
 * failure without a body goes through callListenerOnError, which blanks the fields and passes the
 * last exception.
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

public class ResList extends ApiBase {

	/**
	 * Error codes to compare with getErrCode. ERROR_INVALID_RESPONCE is also set here when the
	 * request fails without a body. These fields are not final, so any code can reassign them.
	 */
	public static int ERROR_SYSTEM = 9000;
	public static int ERROR_INVALID_RESPONCE = -1;
	public static int ERROR_SUCCESS = 0;
	public static int ERROR_INVALID_PARAM = 2503;
	public static int ERROR_DB_SELECT = 2504;
	public static int ERROR_USER_STATUS = 2505;
	public static int ERROR_MBR_STATUS = 2506;
	public static int ERROR_NO_CONTENT_RIGHT = 2507;
	public static int ERROR_STOPPED_CONTENT_RIGHT = 2508;
	public static int ERROR_VERSION_UP_NEEDED = 2509;

	private String mResourceGroupId;
	private OnResListEventListener mListener;
	private List<ResItem> mItems;
	private String mRMes;
	private int mErrCode;
	private String mUrl;
	private String mVersion;
	private String mResKey;

	public ResList(String resourceGroupId, OnResListEventListener dl, boolean autoCall) throws ApiException {
		mResourceGroupId = resourceGroupId;
		mListener = dl;
		mItems = new ArrayList<>();
		if (autoCall)
			call();
	}

	@Override
	protected void callApi() throws Exception {
		mItems.clear();
		HashMap<String, String> ps = getDefaultParam(true);
		ps.put(IXVATROTags.HTTP_PARAM_RGRP, mResourceGroupId);
		ps.put(IXVATROTags.HTTP_PARAM_DIST, IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);
		getHttp(IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME_S, getPaths(IXVATROUrls.RES_LIST_PATH), ps), null, null);
	}

	private void callListener(Exception e) {
		if (mListener != null)
			mListener.onReceived(this, e);
	}

	/**
	 * Sets a fixed failure message and code -1, and clears URL, version and key so stale values
	 * from an earlier response are not read. It then reports getLastException to the listener.
	 */
	private void callListenerOnError() {
		mRMes = "通信に失敗しました";
		mErrCode = ERROR_INVALID_RESPONCE;
		mUrl = null;
		mVersion = null;
		mResKey = null;
		callListener(getLastException());
	}

	@Override
	protected boolean responceApi(JSONObject json) {
		mItems.clear();
		if (json == null)
			return false;

		mRMes = getValue(json, IXVATROTags.JSON_TAG_RMES);
		mUrl = getValue(json, IXVATROTags.JSON_TAG_URL);
		mVersion = getValue(json, IXVATROTags.JSON_TAG_VERSION);
		mResKey = getValue(json, IXVATROTags.JSON_TAG_RESKEY);
		mErrCode = getIntValue(json, IXVATROTags.JSON_TAG_ERRCODE);
		// -1 from getIntValue counts as success
		if (mErrCode == -1)
			mErrCode = ERROR_SUCCESS;
		// A missing list leaves mItems empty without failing the response. Any exception while
		// building a single ResItem skips only that entry.
		try {
			JSONArray jitems = json.getJSONArray(IXVATROTags.JSON_TAG_RESLIST);
			if (jitems != null) {
				for (int i = 0; i < jitems.length(); i++) {
					try {
						mItems.add(new ResItem(this, jitems.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
			}
		} catch (JSONException e) {
		}
		callListener(null);
		return true;
	}

	public List<ResItem> getItems() {
		return mItems;
	}

	public String getResourceGroupId() {
		return mResourceGroupId;
	}

	public String getRMes() {
		return mRMes;
	}

	public int getErrCode() {
		return mErrCode;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getResKey() {
		return mResKey;
	}

	/**
	 * A failure that carries a JSON body clears mItems but keeps the other fields from the
	 * previous response, and it does not call the listener.
	 */
	@Override
	protected void responceFail(JSONObject json) {
		mItems.clear();
		if (json == null) {
			callListenerOnError();
		}
	}

	public interface OnResListEventListener {
		void onReceived(ResList p, Exception e);
	}

}
