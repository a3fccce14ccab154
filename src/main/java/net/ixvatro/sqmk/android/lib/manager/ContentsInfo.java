package net.ixvatro.sqmk.android.lib.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.ixvatro.sqmk.android.lib.utils.ResDecoder;

/**
 * コンテンツ情報保持クラス
 * 
 */
public class ContentsInfo {
    /** コンテキスト */
    private Context mContext;

    /** ドメイン */
    private String mDomain;

    /** グループID */
    private String mGroupId;

    /** ID */
    private String mId;

    /** BIN ID */
    private String mBinId;

    /** シークレットキー */
    private String mFirstSecretKey;

    /** バージョン */
    private int mVersion;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param domain
     *            ドメイン
     * @param groupId
     *            グループID
     * @param id
     *            ID
     * @param binId
     *            バイナリID
     * @param encodedKey
     *            秘密鍵
     */
    public ContentsInfo(Context context, String domain, String groupId,
            String id, String binId, String encodedKey) {
        // InfoManager takes its HTTP context from here. Pass one that does not depend on an
        // Activity lifecycle, as InfoManager's mContext requires.
        mContext = context;
        mDomain = domain;
        mGroupId = groupId;
        mId = id;
        mBinId = binId;
        // The decoded key is stored with every "-" removed. For example, a decoded "ab-cd-ef" is
        // kept as "abcdef".
        mFirstSecretKey = ResDecoder.www(encodedKey).replace("-", "");
        ApplicationInfo appInfo = context.getApplicationInfo();
        PackageInfo packageInfo = null;
        // If the package lookup throws, the exception is swallowed. mVersion then keeps its
        // default 0, and getVersion() returns 0.
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    appInfo.packageName, PackageManager.GET_INSTRUMENTATION);
            mVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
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
     * ドメインを取得
     * 
     * @return ドメイン
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * グループIDを取得
     * 
     * @return グループID
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * IDを取得
     * 
     * @return ID
     */
    public String getId() {
        return mId;
    }

    /**
     * BIN IDを取得
     * 
     * @return BIN ID
     */
    public String getBinId() {
        return mBinId;
    }

    /**
     * バージョンを取得
     * 
     * @return バージョン
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * シークレットキーを取得
     * 
     * @return シークレットキー
     */
    public String getFirstSecretKey() {
        return mFirstSecretKey;
    }
}
