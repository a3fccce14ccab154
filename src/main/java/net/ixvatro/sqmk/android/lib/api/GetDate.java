/*
 * Asks the server for its current date and time with a parameterless GET. It reports both the raw
 * string and a parsed Date to an OnGetDateEventListener.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

public class GetDate extends ApiBase {
	
	private OnGetDateEventListener mListener;
	
	public GetDate(OnGetDateEventListener l, boolean autoCall) throws ApiException{
		mListener = l;
		if (autoCall) call();
	}

	@Override
	protected void callApi() throws Exception {
		getHttpOth(IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_GETDATE_PATH), null), null, null);
	}
	
	/**
	 * With no listener, the response is ignored but still returns true. When the server reports
	 * success but the date cannot be parsed, the callback still gets success true with the string
	 * and a null Date.
	 */
	@SuppressLint("SimpleDateFormat") 
	@Override
	protected boolean responceApi(JSONObject json) {
		if (json == null) return false;
		if (mListener != null) {
			if (getSuccess()){
				String ds = getValue(json, IXVATROTags.JSON_TAG_DATE);
				Date d = null;
				// Parsing uses the device's default time zone. A new formatter per call avoids
				// sharing a SimpleDateFormat, which is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					d = sdf.parse(ds);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				mListener.onReceived(this, true, ds, d);
			}else{
				mListener.onReceived(this, false, null, null);
			}
		}
		return true;
	}

	@Override
	protected void responceFail(JSONObject json) {
		if (mListener == null) return;
		if (json == null){
			mListener.onReceived(this, false, null, null);
		}
	}


	public interface OnGetDateEventListener{
		void onReceived(GetDate p, boolean success, String ds, Date d);
	}
}
