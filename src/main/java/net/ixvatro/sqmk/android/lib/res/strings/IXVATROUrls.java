/*
 * Keeps the server's host in one static field and builds request URLs from a scheme, path segments
 * and query parameters. setDomain has to run before buildUri, because buildUri reads the stored
 * host each time it is called.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * サーバーのURL、パス、ヘッダ名.
 */
public class IXVATROUrls {
    public static final String IXVATRO_SHEME = "http";
    public static final String IXVATRO_SHEME_S = "https";

    /**
     * The paths have no leading slash because buildUri puts one before each segment; app/getdate
     * as a single segment gives /app/getdate.
     */
    public static final String APP_CAMPINFO_PATH = "app/campinfo";
    public static final String APP_CAMPDISTCD_PATH = "app/campdistcd";
    public static final String APP_CAMPAIGN_PATH = "app/campaign";
    public static final String APP_GETDATE_PATH = "app/getdate";
    public static final String RES_LIST_PATH = "res/list";

    public static final String HTTP_HEADER_X_SQSM_SESSION = "X-SQSM-SESSION";
    public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HTTP_HEADER_REQOTH = "X-SQSM-REQOTH";
    public static final String HTTP_HEADER_RESOTH = "X-SQSM-RESOTH";

    /** Android IDをハッシュする前に付ける固定のソルト */
    public static final String IMEI_SUFFIX = "sfx=sqmk";

    /** host[:port] */
    private static String sDomain;

    public static void setDomain(String domain) {
        sDomain = domain;
    }

    /**
     * scheme://domain/path1/path2...?k=v&... を作る. pathsかparamsがnullならその部分は付かない.
     */
    public static String buildUri(String scheme, List<String> paths, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(scheme).append("://").append(sDomain);
        if (paths != null) {
            for (String path : paths) {
                sb.append('/').append(path);
            }
        }
        String url = sb.toString();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url = appendParams(url, encode(entry.getKey()) + "=" + encode(entry.getValue()));
            }
        }
        return url;
    }

    /**
     * urlに"?"があれば"&"、無ければ"?"の後にparamsを付ける.
     */
    public static String appendParams(String url, String params) {
        return url + (url != null && url.indexOf('?') > -1 ? "&" : "?") + params;
    }

    private static String encode(String s) {
        try {
            // Every Java platform must support UTF-8, so the fallback that returns the raw text is
            // not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
