/*
 * Reads a resource's URL and file name from a JSON object through ResList.getValue, under the tags
 * res_url and filename.
 */
package net.ixvatro.sqmk.android.lib.api;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースリストの1項目. URLとファイル名のどちらかが無ければ例外となり、ResListはその項目を捨てる.
 */
public class ResItem {
    private String mResUrl;
    private String mFilename;

    public ResItem(ResList list, JSONObject json) throws JSONException {
        mResUrl = list.getValue(json, IXVATROTags.JSON_TAG_RES_URL);
        mFilename = list.getValue(json, IXVATROTags.JSON_TAG_FILENAME);
        // Both values are required; with either one missing, the constructor throws JSONException
        // and no item is built.
        if (mResUrl == null || mFilename == null) {
            throw new JSONException("res_url and filename are required");
        }
    }

    public String getResUrl() {
        return mResUrl;
    }

    public String getFilename() {
        return mFilename;
    }
}
