/*
 * Requests distribution codes for one campaign id over a signed POST and collects each returned
 * list entry into an AppCampDistCdData. The constructor stores the campaign id and listener and,
 * when execute is true, starts the request through call, which runs callApi. The base class then
 * delivers the response to responceApi or responceFail on the main looper, where the listener is
 * notified.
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

public class AppCampDistCd extends ApiBase {
    public interface OnAppCampDistCdEvent {
        void onReceived(AppCampDistCd sender);
    }

    /**
     * One list entry; status is -1 and the string fields are null when their tags are missing.
     */
    public class AppCampDistCdData {
        public String campaignId;
        public String distCampaignId;
        public int status;
        public String returnCode;
    }

    private String mCampaignId;
    /**
     * Reused across responses: cleared at the start of both responceApi and responceFail, and
     * returned directly by getData.
     */
    private List<AppCampDistCdData> mData = new ArrayList<AppCampDistCdData>();
    private OnAppCampDistCdEvent mListener;

    public AppCampDistCd(String campaignId, boolean execute, OnAppCampDistCdEvent listener) throws ApiException {
        mCampaignId = campaignId;
        mListener = listener;
        
        // When execute is false, the caller must invoke call later.
        if (execute) {
            call();
        }
    }

    @Override
    protected void callApi() throws Exception {
        HashMap<String, String> param = new HashMap<String, String>();
        
        param.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID, mCampaignId);

        param.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
        param.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
        // OS type is fixed at 1, and this request builds its own map rather than using
        // getDefaultParam.
        param.put(IXVATROTags.HTTP_PARAM_OS_TYPE, "1");
        
        param.put(IXVATROTags.HTTP_PARAM_XC, getInfoManager().getXC());
        
        postHttpOth(IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, 
                getPaths(IXVATROUrls.APP_CAMPDISTCD_PATH), 
                null), null, param);
    }
    
    @Override
    protected boolean responceApi(JSONObject json) {
        mData.clear();
        if (json == null) {
            return false;
        }
        try {
            // A missing list tag, or an entry that isn't an object, is skipped by these catches,
            // leaving fewer or no entries, yet true is still returned and the listener notified.
            // getSuccess already reflects the result code at that point.
            JSONArray list = json.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
            for (int i = 0; i < list.length(); i++) {
                try {
                    AppCampDistCdData datum = new AppCampDistCdData();
                    JSONObject j = list.getJSONObject(i);
                    datum.campaignId = getValue(j, IXVATROTags.JSON_TAG_CAMPAIGNID);
                    datum.distCampaignId = getValue(j, IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID);
                    datum.status = getIntValue(j, IXVATROTags.JSON_TAG_STATUS);
                    datum.returnCode = getValue(j, IXVATROTags.JSON_TAG_RETURN_CODE);
                    mData.add(datum);
                } catch (JSONException e) {
                }
            }
        } catch (JSONException e1) {
        }
        if (mListener != null) {
            mListener.onReceived(this);
        }
        return true;
    }

    @Override
    protected void responceFail(JSONObject json) {
        mData.clear();
        // Notifies only for null json. A non-null json reaches here only through checkResult,
        // after responceApi has already notified the listener, so this avoids a second callback.
        if (mListener != null && json == null) {
            mListener.onReceived(this);
        }
    }

    public String getCampaignId() {
        return mCampaignId;
    }
    
    public List<AppCampDistCdData> getData() {
        return mData;
    }
}
