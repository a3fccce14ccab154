/*
 * Builds the identifiers the library sends over HTTP, a user agent string plus the XA, XU and XC
 * values, and keeps them in one process-wide instance. The constructor does all the work once. It
 * points IXVATROUrls at the content domain, pushes the user agent to NetUtils, clears cookies when
 * the stored library version differs, hashes the Android ID, and loads or creates a UUID kept in
 * default shared preferences. Later calls only read these cached values or delegate to the held
 * ContentsInfo.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

/**
 * HTTP通信時のUA、XA、XU、XCを管理するクラス。
 * 
 */
public class InfoManager {
    /** シングルトンインスタンス */
    private static InfoManager sInstance;

    /** 初期化済みフラグ */
    private boolean mInitialized = false;

    /** HTTP通信用コンテキスト。対応するコンテキストのライフサイクルに依存しないものを指定すべきである。 */
    private Context mContext;

    /** コンテンツ情報 */
    private ContentsInfo mContentsInfo;

    /** このアプリのパッケージ名 */
    private String mPackageName;

    /** 取得したAndroid ID */
    private String mAndroidId;

    /** Android IDのMD5ハッシュ */
    private String mAndroidIdHash;

    /** OS判定用文字列 */
    public static final String OS_TYPE = "1";

    /** XAとして送るべきデータ */
    private String mXA;

    /** UUID */
     private String mUUId;

    /** XUとして送るべきデータ(UUID) */
    private String mXU;

    /** XCとして送るべきデータ(UUID) */
    private String mXC;

    /** マネージャークラス初期化用フラグ。デバッグモード */
    private boolean mIsDebug;

    /** マネージャークラス初期化用フラグ。テストモード */
    private boolean mIsDev;

    /** UAのフォーマット文字列 */
    private static final String UA = "SQSM-APP fv01 (%s/%s/%s; %s; %s; %s; %s)";

    /**
     * Fills the first placeholder of UA, ahead of the group ID and ID.
     */
    private static final String SITE_ID = "sqmk";

    /** XAのプリフィックス */
    private static final String XA = "xa";

    /** XUのプリフィックス */
    private static final String XU = "xu";

    /** XCのプリフィックス */
    private static final String XC = "xc";

    /** ライブラリバージョン */
    private static final String LIB_VERSION = "EX.1.0.6";

    /** ライブラリバージョンのtagKey */
    public static final String TAG_LIB_VERSION = "__ixvatro_lib_version";

    /** UUIDのtagKey */
    public static final String TAG_LIB_UUID = "__ixvatro_lib_uuid";

    /**
     * コンストラクタ
     * 
     * @param contentsInfo
     *            コンテンツ情報
     */
    private InfoManager(ContentsInfo contentsInfo) {
        LogAdapter.init("net.ixvatro.lib", false);
        mInitialized = false;
        // This runs before mContext is set, which works because getUserAgent reads only
        // mContentsInfo, Build and the default locale.
        setContentsInfo(contentsInfo);
        mContext = contentsInfo.getContext();
        IXVATROUrls.setDomain(contentsInfo.getDomain());
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // True only when a stored version exists and equals LIB_VERSION, so a first install with
        // nothing stored also clears cookies.
        boolean isSameVersion = (preferences != null && LIB_VERSION
                .equals(preferences.getString(TAG_LIB_VERSION, null)));
        // ライブラリバージョンが違うのでCookie初期化
        if (!isSameVersion) {
            NetUtils.clearCookie(mContext);
        }
        // Written on every construction so the next process start finds the current version and
        // keeps its cookies.
        preferences.edit().putString(TAG_LIB_VERSION, LIB_VERSION).commit();
        mPackageName = mContext.getApplicationInfo().packageName;
        try {
            mAndroidId = Settings.Secure
                    .getString(mContext.getContentResolver(), "android_id");
        } catch (Exception e) {
            // A null ID is still passed to getHashedString, and any exception there yields ""
            // rather than a crash.
            mAndroidId = null;
        }
        mAndroidIdHash = getHashedString(mAndroidId);
        mXA = mAndroidIdHash;
        // Only reached if the hash call itself returns null; without it, the prefixing below would
        // produce "xanull".
        if (mXA == null) {
            mXA = "";
        }
        // UUID作成したか
        mXU = preferences.getString(TAG_LIB_UUID, null);
        // The UUID is created once per install and read back from preferences afterwards, so XU
        // and XC stay the same across launches.
        if (mXU == null) {
            mXU = UUID.randomUUID().toString();
            if (preferences != null) {
                preferences.edit().putString(TAG_LIB_UUID, mXU).commit();
            }
        }
        // Keeps the bare UUID before prefixing. XC is built from it, not from mXU, so a UUID U
        // gives XU = "xu"+U and XC = "xc"+U rather than "xcxu"+U.
        mUUId = mXU;
        // 接頭辞付きで保持
        mXA = XA + mXA;
        mXU = XU + mXU;
        mXC = XC + mUUId;
        // Both flags are fixed here, and this class has no setter for either.
        mIsDebug = false;
        mIsDev = false;
        // Set last, so isInitialized reports true only after every step above has finished.
        mInitialized = true;
    }

    /**
     * 初期化時に呼び出す Activityのonstart()で呼ぶな
     * 
     * @param contentsInfo
     *            コンテンツ情報
     * @return インスタンス
     */
    public static InfoManager getInfoManager(ContentsInfo contentsInfo) {
        // The argument is used only on the first call; later calls return the existing instance
        // and ignore the ContentsInfo passed in.
        if (sInstance == null) {
            sInstance = new InfoManager(contentsInfo);
        }
        return sInstance;
    }

    /**
     * 初期化完了済みのインスタンスを取得
     * 
     * @return インスタンス。未生成の場合はnull
     */
    public static InfoManager getInfoManager() {
    	// Returns null until the one-argument overload has run once.
    	if (sInstance == null) {
    		return null;
    	}
        return sInstance;
    }

    /**
     * 文字列のハッシュ化
     * 
     * @param str
     * @return MD5ハッシュ。失敗した場合は空文字
     */
    private String getHashedString(String str) {
        // IXVATROUrls.IMEI_SUFFIX is appended before hashing. Any exception is logged and "" is
        // returned instead.
        String hashedStr = "";
        try {
            hashedStr = Misc.getMD5(IXVATROUrls.appendParams(str,
                    IXVATROUrls.IMEI_SUFFIX));
        } catch (Exception exception) {
            IXVATROApplication.printStackTrace(this, exception);
        }
        return hashedStr;
    }

    /**
     * コンテンツ情報を設定
     * 
     * @param contentsInfo
     *            コンテンツ情報
     */
    public void setContentsInfo(ContentsInfo contentsInfo) {
        mContentsInfo = contentsInfo;
        // Each call rebuilds the user agent from the new ContentsInfo and hands it to NetUtils, so
        // replacing the contents info changes the agent for later requests.
        NetUtils.setUserAgent(getUserAgent());
    }

    /**
     * UserAgentを生成
     * 
     * @return UserAgent
     */
    public String getUserAgent() {
        // Example: group "g1", ID "a1", model "M", release "13" and locale en_US give "SQSM-APP
        // fv01 (sqmk/g1/a1; M; 13; EX.1.0.6; en_US)".
        return String.format(UA, SITE_ID,
                mContentsInfo.getGroupId(),
                mContentsInfo.getId(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                LIB_VERSION,
                Locale.getDefault().toString());
    }

    /**
     * 初期化完了しているかどうかを返す
     * 
     * @return true:初期化完了、false:未初期化
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * デバッグモードかどうかを取得（現時点では常にfalse）
     * 
     * @return デバッグモード true:有効、false:無効
     */
    public boolean isDebug() {
        return mIsDebug;
    }

    /**
     * DEVモードかどうかを取得（現時点では常にfalse）
     * 
     * @return DEVモード true:有効、false:無効
     */
    public boolean isDev() {
        return mIsDev;
    }

    /**
     * コンテキストを取得
     * 
     * @return コンテキスト
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * パッケージ名を取得
     * 
     * @return パッケージ名
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * グループIDを取得
     * 
     * @return グループID
     */
    public String getGroupId() {
        return mContentsInfo.getGroupId();
    }

    /**
     * IDを取得
     * 
     * @return ID
     */
    public String getId() {
        return mContentsInfo.getId();
    }

    /**
     * BIN IDを取得
     * 
     * @return BIN ID
     */
    public String getBinId() {
        return mContentsInfo.getBinId();
    }

    /**
     * バージョンを取得
     * 
     * @return バージョン
     */
    public String getVersionStr() {
        // Gives "0" when ContentsInfo could not look up the package, since its int field then
        // keeps its default.
        return String.valueOf(mContentsInfo.getVersion());
    }

    /**
     * バージョンを取得
     * 
     * @return バージョン
     */
    public int getVersion() {
        return mContentsInfo.getVersion();
    }

    /**
     * モデル名を取得
     * 
     * @return モデル名
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * OSバージョンを取得
     * 
     * @return OSバージョン
     */
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * AndroidIDを取得
     * 
     * @return AndroidID
     */
    public String getAndroidId() {
        return mAndroidId;
    }

    /**
     * AndroidIDのハッシュ値を取得
     * 
     * @return AndroidIDのハッシュ値
     */
    public String getAndroidIdHash() {
        return mAndroidIdHash;
    }

    /**
     * XAを取得
     * 
     * @return XA
     */
    public String getXA() {
        // Always starts with "xa"; when hashing failed it is exactly "xa".
        return mXA;
    }

    /**
     * XUを取得
     * 
     * @return XU
     */
    public String getXU() {
        return mXU;
    }

    /**
     * XCを取得
     * 
     * @return XC
     */
    public String getXC() {
        return mXC;
    }

    /**
     * XCを設定
     * 
     * @param xCode XC
     */
    public void setXC(String xCode) {
        // Replaces the prefixed UUID set by the constructor and leaves XU and getUUId unchanged.
        // The value is not persisted, so a new process starts again from "xc" plus the UUID.
        mXC = xCode;
    }

    /**
     * UUIDを取得
     * 
     * @return UUId
     */
    public String getUUId() {
        return mUUId;
    }

    /**
     * シークレットキーを取得
     * 
     * @return シークレットキー
     */
    public String getFirstKey() {
        // Delegates to ContentsInfo, which decoded the key once at construction and stripped its
        // dashes.
        return mContentsInfo.getFirstSecretKey();
    }
    
}
