/*
 * Holds the names used on the wire. HTTP_PARAM_ constants name request parameters, JSON_TAG_
 * constants name fields read from the server's JSON, and the one HTTP_VALUE_ constant is a
 * parameter value rather than a name. The strings must match the server's exactly, so changing one
 * changes what is sent or looked up.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

/**
 * HTTPパラメータ名とJSONタグ名.
 */
public class IXVATROTags {
    /**
     * The HTTP_PARAM_ values are the exact parameter keys, so renaming one changes what the server
     * receives.
     */
    public static final String HTTP_PARAM_APP_VER = "app_ver";
    public static final String HTTP_PARAM_BIN_ID = "bin_id";
    public static final String HTTP_PARAM_CAMPAIGN_ID = "campaign_id";
    public static final String HTTP_PARAM_CLVER = "clver";
    public static final String HTTP_PARAM_DIST = "dist";
    public static final String HTTP_PARAM_LIST_TYPE = "list_type";
    public static final String HTTP_PARAM_MODEL_ID = "model_id";
    public static final String HTTP_PARAM_ONETIMEKEY = "onetimekey";
    public static final String HTTP_PARAM_OS_TYPE = "os_type";
    public static final String HTTP_PARAM_OS_VER = "os_ver";
    /**
     * HTTP_PARAM_PASSCODE and JSON_TAG_PASSCODE share the string passcode, one on the request and
     * one on the response.
     */
    public static final String HTTP_PARAM_PASSCODE = "passcode";
    public static final String HTTP_PARAM_RGRP = "rgrp";
    public static final String HTTP_PARAM_XA = "xa";
    public static final String HTTP_PARAM_XC = "xc";
    public static final String HTTP_PARAM_XU = "xu";
    public static final String JSON_TAG_CAMPAIGNID = "campaignid";
    public static final String JSON_TAG_CAMPAIGN_NAME = "campaign_name";
    public static final String JSON_TAG_CAMPAIGN_TYPE = "campaign_type";
    public static final String JSON_TAG_CAMP_LIST = "camp_list";
    public static final String JSON_TAG_DATE = "date";
    public static final String JSON_TAG_DIST_CAMPAIGN_ID = "dist_campaign_id";
    public static final String JSON_TAG_END_DATE = "end_date";
    public static final String JSON_TAG_ERRCODE = "errcode";
    /**
     * ResItem looks up filename and res_url, and it refuses a list item that lacks either one.
     */
    public static final String JSON_TAG_FILENAME = "filename";
    public static final String JSON_TAG_MEMBER_TYPE = "member_type";
    public static final String JSON_TAG_MSG_1 = "msg_1";
    public static final String JSON_TAG_MSG_2 = "msg_2";
    public static final String JSON_TAG_MSG_3 = "msg_3";
    public static final String JSON_TAG_PASSCODE = "passcode";
    public static final String JSON_TAG_RESKEY = "reskey";
    public static final String JSON_TAG_RESLIST = "reslist";
    public static final String JSON_TAG_RESULT = "result";
    public static final String JSON_TAG_RES_TYPE = "res_type";
    public static final String JSON_TAG_RES_URL = "res_url";
    public static final String JSON_TAG_RETURN_CODE = "return_code";
    public static final String JSON_TAG_RETURN_GRP = "return_grp";
    public static final String JSON_TAG_RETURN_INFO1 = "return_info1";
    public static final String JSON_TAG_RETURN_INFO2 = "return_info2";
    public static final String JSON_TAG_RETURN_INFO3 = "return_info3";
    public static final String JSON_TAG_RMES = "rmes";
    public static final String JSON_TAG_START_DATE = "start_date";
    public static final String JSON_TAG_STATUS = "status";
    public static final String JSON_TAG_URL = "url";
    public static final String JSON_TAG_VERSION = "version";
    /**
     * A value rather than a key, unlike every other constant here.
     */
    public static final String HTTP_VALUE_DIST_GOOGLE_PLAY = "googleplay";
}
