/*
 * Base for asynchronous JSON web API calls. The static init sets shared state for every request:
 * it loads device and app info into an InfoManager, checks a build-number resource, builds version
 * strings and reads a session value. A subclass implements callApi and sends through getHttp,
 * postHttp or their Oth variants, which all go through innterGetHttp. That method adds default
 * headers, the version and optional one-time-key signing, then hands off to NetUtils with this
 * object as listener. onReceive parses the body and posts a Runnable to the main-looper Handler,
 * which reads the result code, verifies any response signature and calls responceApi,
 * responceSuccess or responceFail. init must run before call, since building requests and posting
 * responses read the static fields it sets.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiBase implements NetUtils.OnGetAsyncHttpListener {
    public static final String VERSION = "EX.1.0.6";
    private static final String VERSION_FORMAT = "%s.%d";
    private static final String VERSION_PARAM_FORMAT = "%s=%s";

    /**
     * Values of the JSON result field; getResult gives each of these a message, and only
     * RESULT_SUCCESS counts as success.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_MAINTENANCE = 6;
    public static final int RESULT_NG = 9;
    public static final int RESULT_SESSION_NG = 10;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * The build-number resource is looked up at these two classpath locations, the jar path first;
     * init needs at least one of them to exist.
     */
    private static final String CT_INJAR = "/net/ixvatro/sqmk/android/lib/res/ct.inf";
    private static final String CT_ASSET = "/assets/ct.inf";

    private static Activity sActivity;
    
    /**
     * Created on the UI thread by init; every response Runnable is posted here, so subclass
     * callbacks run on the main looper.
     */
    private static Handler sHandler;
    private static String sVer;
    private static String sCookieVer;
    /**
     * Sent as the session header whenever it is non-null; init reads it from another package's
     * preferences, and setBreakSession can replace it.
     */
    private static String sBreakSession;
    private static InfoManager sInfoManager;

    /**
     * Set for each request by innterGetHttp; decides both whether the request is signed and
     * whether the response signature is checked.
     */
    private boolean mNeedOth;

    /**
     * Returns false when no resource exists at path, and true when one exists and its ISO-8859-1
     * text equals the required number. It throws when the resource exists but differs, so a wrong
     * file stops init.
     */
    private static boolean checkBuildNo(String path) throws Exception {
        // Build number the ct.inf resource must contain
        Long needBuildNo = 1443404479L;

        boolean ret = false;
        // Resolved through InfoManager's class, which is why init assigns sInfoManager before
        // calling this; the leading slash makes the path absolute on the classpath.
        InputStream stream = ApiBase.sInfoManager.getClass().getResourceAsStream(path);
        
        if (null != stream) {
            ret = true;
            
            String strBuildNo = Misc.inputStreamToString(stream, "ISO-8859-1");
            if (!strBuildNo.equals(needBuildNo.toString())) {
                String errMsg = "Unmatch Lib Buildno. Please set correct 'ct.inf' in " + path;
                Log.e(IXVATROApplication.LIB_PACK_NAME, errMsg);
                throw new Exception(errMsg);
            }
        }
        
        return ret;
    }
    
    public static void init(Activity activity, String appKey, String userId, String apiKey, String binId, String xc) throws Exception {
        sInfoManager = InfoManager.getInfoManager(new ContentsInfo(activity, appKey, userId, apiKey, binId, xc));
        
        // The asset location is checked only when the jar resource is absent; init throws when
        // neither exists.
        if (!checkBuildNo(CT_INJAR) && !checkBuildNo(CT_ASSET)) {
            String errMsg = "Not specified buildno. Please set correct 'ct.inf' in " + CT_ASSET;
            Log.e(IXVATROApplication.LIB_PACK_NAME, errMsg);
            throw new Exception(errMsg);
        }
        
        // Joins VERSION and the build number with a dot. sCookieVer pairs that with the version
        // parameter name as name=value for GET query strings, while POST sends sVer as a form
        // field.
        sVer = String.format(VERSION_FORMAT, VERSION, 1443404479L);
        sCookieVer = String.format(VERSION_PARAM_FORMAT, IXVATROTags.HTTP_PARAM_CLVER, sVer);
        
        // Must come after sInfoManager is assigned, because fetchBreakSession gets its Context
        // from it.
        sBreakSession = fetchBreakSession();
        
        sActivity = activity;
        // The Handler is created asynchronously on the UI thread, so init can return before
        // sHandler is set.
        sActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                sHandler = new Handler(sActivity.getMainLooper());        
            }
        });
    }

    /**
     * Transport error of the latest response, or null; a non-null value forces mSuccess to false
     * after the result code has been read.
     */
    private NetUtils.GetAsyncHttpException mLastException;
    /**
     * Parses the body on the calling thread and leaves all result handling to the Runnable posted
     * to sHandler.
     */
    @Override
    public void onReceive(String url, HttpResponse response, InputStream stream, NetUtils.GetAsyncHttpException e) {
        mProcessing = false;
        mLastException = e;
        
        // resBody ends up as the URL-decoded body with its CRs kept, and the signature check uses
        // that text. strResponse also has CRs removed and is used for JSON parsing.
        String resBody = Misc.inputStreamToString(stream, "UTF-8");
        String strResponse = resBody;
        
        JSONObject json = null;
        try {
            // URLDecoder turns '+' into a space and each %XX sequence into bytes decoded as UTF-8.
            resBody = URLDecoder.decode(resBody, "UTF-8");

            strResponse = resBody.replace("\r", "");
        } catch (UnsupportedEncodingException err) {
            IXVATROApplication.printStackTrace(this, err);
        }
        // The first parse keeps LFs; only if it fails are LFs removed and parsing retried, and
        // json stays null when both attempts fail.
        try {
            json = new JSONObject(strResponse);	    
        }	catch (JSONException err) {
            strResponse = strResponse.replace("\n", "");
            try {
                json = new JSONObject(strResponse);
            } catch (JSONException err2) {
            }
        }
        
        final class Responce implements Runnable {
            public JSONObject mJson;
            public HttpResponse mResponse;
            public String mResBody;

            @Override
            public void run() {
                JSONObject json = mJson;
                // getResult resets and fills mResCode, mSuccess and the message first, and
                // checkOth depends on that: it skips verification for any non-success code.
                getResult(json);

                if (mLastException != null) {
                    mSuccess = false;
                }
                
                // A missing or mismatched response signature overrides whatever the server
                // returned, and the failure is reported with null json.
                if (!checkOth(mResBody, mResponse)) {
                    mSuccess = false;
                    mResCode = RESULT_NG;
                    mResultMessage = "不正な戻り値です";
                    
                    responceFail(null);
                    
                    return;
                }

                // responceApi receives the JSON even when the result code is a failure. If it
                // returns true, checkResult routes to responceSuccess or responceFail by mSuccess;
                // if false, responceFail is called directly.
                if (responceApi(json)) {
                    checkResult(json);
                } else {
                    responceFail(json);
                }
            }
        };
        
        Responce res = new Responce();
        res.mJson = json;
        res.mResponse = response;
        res.mResBody = resBody;
        
        sHandler.post(res);
    }
    
    /**
     * Returns null when json is null, the tag is missing (getString throws and the exception is
     * caught), or the value is the literal text null. Otherwise each <br> tag in any letter case
     * becomes a newline, so a<Br>b turns into a, newline, b.
     */
    public String getValue(JSONObject json, String tag) {
        String result = null;
        try {
            if (json != null) {
                result = json.getString(tag);
            }
            if (result == null) {
                return null;
            }
            if ("null".equals(result)) {
                return null;
            }

            result = result.replaceAll("<[Bb][Rr]>", "\n");
        } catch (JSONException err) {
        }
        return result;
    }

    /**
     * Returns -1 when the value is missing, null or not a decimal int, because every exception
     * from parseInt, including on null, is caught.
     */
    public int getIntValue(JSONObject json, String tag) {
        int result = -1;
        try {
            String s = getValue(json, tag);
            result = Integer.parseInt(s);
        } catch (Exception nfe) {
        }
        return result;
    }

    /**
     * Parses the slash pattern yyyy/MM/dd HH:mm:ss, unlike DATE_FORMAT's dashes, in the default
     * time zone; returns null when the value is missing or can't be parsed.
     */
    public Date getDateValue(JSONObject json, String tag) {
        Date result = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String s = getValue(json, tag);
            result = sdf.parse(s);
        } catch (Exception nfe) {
        }
        return result;
    }

    public static Map<String, List<String>> getDefaultHeaders() {
        Map<String, List<String>> header = new HashMap<String, List<String>>();
        getDefaultHeaders(header);
        return header;
    }
    
    /**
     * Adds the session header only when sBreakSession is non-null, and always adds the language
     * header from the default Locale's toString, such as ja_JP. Any existing entries under either
     * name are replaced.
     */
    public static void getDefaultHeaders(Map<String, List<String>> header) {
        if (sBreakSession != null) {
            List<String> values = new ArrayList<String>();
            values.add(sBreakSession);
            header.put(IXVATROUrls.HTTP_HEADER_X_SQSM_SESSION, values);
        }

        List<String> values = new ArrayList<String>();
        values.add(Locale.getDefault().toString());
        header.put(IXVATROUrls.HTTP_HEADER_ACCEPT_LANGUAGE, values);
    }
    
    /**
     * Uses the default time zone; strToDate below parses the same pattern back and returns null
     * for text it can't parse.
     */
    public static String getCurrentDateStr() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }
    
    public static Date strToDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date result;
        try {
            result = sdf.parse(dateStr);
        } catch (ParseException e) {
            result = null;
        }
        return result;
    }
    
    /**
     * Builds a fresh map of bin id, OS version, model and app version from InfoManager, and adds
     * XA and XU only when isLogin is true.
     */
    public static HashMap<String, String> getDefaultParam(boolean isLogin) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(IXVATROTags.HTTP_PARAM_BIN_ID, ApiBase.getInfoManager().getBinId());

        param.put(IXVATROTags.HTTP_PARAM_OS_VER, ApiBase.getInfoManager().getOSVersion());
        param.put(IXVATROTags.HTTP_PARAM_MODEL_ID, ApiBase.getInfoManager().getModel());
        param.put(IXVATROTags.HTTP_PARAM_APP_VER, ApiBase.getInfoManager().getVersionStr());
        
        if (isLogin) {
            param.put(IXVATROTags.HTTP_PARAM_XA, ApiBase.getInfoManager().getXA());
            param.put(IXVATROTags.HTTP_PARAM_XU, ApiBase.getInfoManager().getXU());
        }
        
        return param;
    }
    
    private String addParamToUrl(String url, String param) {
        String result;
        
        if (url.indexOf("?") > -1) {
            result = url + "&" + param;
        } else {
            result = url + "?" + param;
        }
        
        return result;
    }

    /**
     * Reads the brksession string from the Settings preferences of another installed package,
     * falling back to a fixed default when the key is absent. Returns null when the package
     * context or preferences can't be obtained, since every exception is caught.
     */
    private static String fetchBreakSession() {
        String ses = null;
        
        try {
            Context con = ApiBase.getInfoManager().getContext();
            Context packContext = con.createPackageContext("com.ixvatro.internal.sqmkbrkapp", Context.CONTEXT_RESTRICTED);
            SharedPreferences pref = packContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            ses = pref.getString("brksession", "00000000000000000000000000000000");
        } catch (Exception e) {
            IXVATROApplication.printStackTrace(null, e);
        }
        
        return ses;
    }
    
    /**
     * Hook called after the default headers are added, so an entry a subclass puts here replaces a
     * default with the same name; the base version adds nothing.
     */
    protected void addHeader(Map<String, List<String>> map) {
    }
    
    /**
     * Records needOth and merges default and subclass headers into header, creating the map when
     * it is null. It then dispatches a GET or POST asynchronously with this object as listener and
     * marks the request as processing.
     */
    protected void innterGetHttp(int requestType, String url, Map<String, List<String>> header, Map<String, String> params, boolean needOth) {
        mNeedOth = needOth;
        
        if (header == null) {
            header = new HashMap<String, List<String>>();
        }
        getDefaultHeaders(header);
        addHeader(header);
        
        // Anything other than GET is sent as POST
        if (requestType == NetUtils.METHOD_GET) {
            String par = url;
            par = addParamToUrl(par, sCookieVer);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String e = URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(entry.getValue());
                    par = addParamToUrl(par, e);
                }
            }
            if (mNeedOth) {
                par = addParamToUrl(par, IXVATROTags.HTTP_PARAM_ONETIMEKEY + "=" + getOneTimeKey());
                // Signs the final URL with null params, so the form part of the signed text is
                // empty.
                makeOth(header, par, null);
            }
            NetUtils.getAsyncHttpWithCookie(par, header, null, this, this.getContext());
        } else {
            // A non-null params map is the caller's own map, and the version and one-time-key
            // entries are put into it.
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put(IXVATROTags.HTTP_PARAM_CLVER, sVer);
            if (mNeedOth) {
                params.put(IXVATROTags.HTTP_PARAM_ONETIMEKEY, getOneTimeKey());
                // Signed before sending, so the signature covers the url's own query and the full
                // form map, including the version and key entries.
                makeOth(header, url, params);
            }
            NetUtils.postAsyncHttpWithCookie(url, header, params, this, this.getContext());
        }
        mProcessing = true;
    }
    
    /**
     * Each signed request gets a fresh random UUID. Only the latest one is kept, and checkOth uses
     * it to verify the response.
     */
    private String mLastOneTimeKey;
    private String getOneTimeKey() {
        mLastOneTimeKey = UUID.randomUUID().toString();
        return mLastOneTimeKey;
    }

    private String getFirstKey() {
        return ApiBase.getInfoManager().getFirstKey();
    }
    
    /**
     * Joins the form params as k=v pairs with '&', so {a=1, b=2} yields a=1&b=2, then hashes
     * path|query|form|keyup with SHA-256. keyup is the first half of the first key, 3 of 7
     * characters because length/2 rounds down. A URL with no query puts the text null in that
     * slot, and no signature header is added when getSHA256 returns null.
     */
    private void makeOth(Map<String, List<String>> header, String url, Map<String, String> params) {
        String query = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query = query + "&" + URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(entry.getValue());
            }
            if (query.length() > 0) {
                query = query.substring(1);
            }
        }

        // Uri returns the path and query decoded, while the form part above stays URL-encoded.
        Uri uri = Uri.parse(url);
        String rquery = uri.getQuery();
        String rpath = uri.getPath();
        
        String firstKey = getFirstKey();
        String keyup = firstKey.substring(0, firstKey.length() / 2);
        
        String shaBase = rpath + "|" + rquery + "|" + query + "|" + keyup;
        String send = Misc.getSHA256(shaBase);
        if (send != null) {
            List<String> values = new ArrayList<String>();
            values.add(send);
            header.put(IXVATROUrls.HTTP_HEADER_REQOTH, values);
        }
    }
    
    /**
     * Passes unsigned requests and non-success codes without checking. Otherwise the first
     * response signature header must equal SHA-256 of oneTimeKey|body|keydown, where keydown is
     * the second half of the first key (4 of 7 characters). The legacy hash is tried when the
     * standard one differs, and a null response or missing header fails.
     */
    private boolean checkOth(String body, HttpResponse response) {
        if (!mNeedOth) {
            return true;
        }
        
        if (mResCode != RESULT_SUCCESS) {
            return true;
        }
        
        boolean result = false;
        if (response != null) {
            Header[] resother = response.getHeaders(IXVATROUrls.HTTP_HEADER_RESOTH);
            if (resother.length > 0) {
                String rec = resother[0].getValue();
                
                String firstKey = getFirstKey();
                String keydown = firstKey.substring(firstKey.length() / 2);
                
                String shaBase = mLastOneTimeKey + "|" + body + "|" + keydown;
                String shabase = Misc.getSHA256(shaBase);
                result = rec.equals(shabase);
                
                if (!result) {
                    shabase = Misc.getSHA256ForLegacyOSVer(shaBase);
                    result = rec.equals(shabase);
                }
            }
        }
        
        return result;
    }
    
    protected void getHttp(String url, Map<String, List<String>> header, Map<String, String> params) {
        innterGetHttp(NetUtils.METHOD_GET, url, header, params, false);
    }

    protected void postHttp(String url, Map<String, List<String>> header, Map<String, String> params) {
        innterGetHttp(NetUtils.METHOD_POST, url, header, params, false);
    }
    
    /**
     * The Oth variants sign the request and verify the response signature; getHttp and postHttp do
     * neither.
     */
    protected void getHttpOth(String url, Map<String, List<String>> header, Map<String, String> params) {
        innterGetHttp(NetUtils.METHOD_GET, url, header, params, true);
    }
    
    protected void postHttpOth(String url, Map<String, List<String>> header, Map<String, String> params) {
        innterGetHttp(NetUtils.METHOD_POST, url, header, params, true);
    }

    /**
     * Outcome of the latest exchange, reset by initResults when call starts and again when each
     * response's handling begins.
     */
    private boolean mSuccess;
    private int mResCode;
    /**
     * Server message from the JSON; it is the maintenance message when present.
     */
    private String mRMes;
    private String mResultMessage;

    private void initResults() {
        mResultMessage = "通信に失敗しました";
        mSuccess = false;
        mResCode = RESULT_NG;
        mProcessing = false;
    }
    
    /**
     * A null json leaves the failure defaults, and a missing or non-integer result tag gives
     * RESULT_NG with an invalid-response message. A listed code sets its message. An unknown code
     * such as 3 keeps the default failure message but is stored as mResCode, and only
     * RESULT_SUCCESS sets mSuccess.
     */
    private void getResult(JSONObject json) {
        initResults();
        if (json != null) {
            try {
                mResCode = json.getInt(IXVATROTags.JSON_TAG_RESULT);
                mRMes = getValue(json, IXVATROTags.JSON_TAG_RMES);

                switch (mResCode) {
                    case RESULT_SUCCESS:
                        mSuccess = true;
                        mResultMessage = "";
                        break;
                    case RESULT_MAINTENANCE:
                        mResultMessage = mRMes;
                        if (mResultMessage == null) {
                            mResultMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
                        }
                        break;
                    case RESULT_NG:
                        mResultMessage = "API エラーです";
                        break;
                    case RESULT_SESSION_NG:
                        mResultMessage = "セッションエラーです";
                        break;
                    case -1:
                        mResultMessage = "エラーです";
                        break;
                }
            } catch (JSONException e) {
                mResultMessage = "不正な戻り値です";
                mSuccess = false;
                mResCode = RESULT_NG;
            }
        }
    }
    
    /**
     * Lets a subclass override the outcome, for example inside responceApi before checkResult
     * reads it. true also sets RESULT_SUCCESS and clears both messages, while false changes only
     * the flag.
     */
    protected void setSuccess(boolean success) {
        mSuccess = success;
        if (mSuccess) {
            mResCode = RESULT_SUCCESS;
            mRMes = "";
            mResultMessage = "";
        }
    }
    
    protected boolean checkResult(JSONObject json) {
        if (mSuccess) {
            responceSuccess(mResCode, mResultMessage);
        } else {
            responceFail(json);
        }
        
        return mSuccess;
    }

    /**
     * Path segments in order: the given path, then the group id, then the id, ready for
     * IXVATROUrls.buildUri.
     */
    protected List<String> getPaths(String argPath) {
        List<String> paths = new ArrayList<String>();
        paths.add(argPath);
        paths.add(getInfoManager().getGroupId());
        paths.add(getInfoManager().getId());
        return paths;
    }
    
    protected abstract void callApi() throws Exception;
    
    protected abstract boolean responceApi(JSONObject json);
    
    protected void responceSuccess(int result, String message) {
    }

    protected abstract void responceFail(JSONObject json);
    
    /**
     * Resets results and runs callApi, wrapping any exception in an ApiException that keeps it as
     * cause; a request started by callApi completes later through onReceive.
     */
    public void call() throws ApiException {
        initResults();

        try {
            callApi();
        } catch (Exception e) {
            IXVATROApplication.printStackTrace(this, e);
            ApiException e2 = new ApiException(this);
            e2.initCause(e);
            throw e2;
        }
    }
    
    /**
     * Replaces the session value for every later request on any instance; null drops the session
     * header.
     */
    protected static void setBreakSession(String brkSession) {
        sBreakSession = brkSession;
    }
    
    public static Context getContext() {
        return getInfoManager().getContext();
    }

    public boolean getSuccess() {
        return mSuccess;
    }
    
    public NetUtils.GetAsyncHttpException getLastException() {
        return mLastException;
    }
    
    public String getResultMessage() {
        return mResultMessage;
    }

    public int getResCode() {
        return mResCode;
    }
    
    /**
     * Set true once a request is dispatched; cleared by onReceive and initResults.
     */
    private boolean mProcessing;
    public boolean isProcessing() {
        return mProcessing;
    }

    public static String getDomain() {
        return IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, null, null);
    }
    
    public static InfoManager getInfoManager() {
        return sInfoManager;
    }
    
    public static String getBreakSession() {
        return sBreakSession;
    }

    public static String getLibVersion() {
        return sVer;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
