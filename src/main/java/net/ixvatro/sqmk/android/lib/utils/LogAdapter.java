/*
 * Process-wide static logging facade. d, e and w join their arguments with spaces, write the text
 * to Android Log under the tag given to init, and pass the same text to every registered listener.
 * Nothing is logged or forwarded until init enables debugging, because sIsDebug starts as false.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * ログイベントアダプター
 */
public class LogAdapter {

    /**
     * デバッグ情報のリスナー
     */
    public static interface LogListener {
        /**
         * ログイベントの発生
         * @param type ログの種別
         * @param text ログの文字列
         */
        public void OnLog(int type, String text);
    }

    /** デバッグ出力 */
    public static final int TYPE_DEBUG = 0;
    /** エラー出力 */
    public static final int TYPE_ERROR = 1;
    /** 警告確認出力 */
    public static final int TYPE_WARNING = 2;

    private static String sName;
    private static boolean sIsDebug;
    private static List<LogListener> sListeners;

    // 静的イニシャライザ
    static {
        sName = "";
        sListeners = new ArrayList<>();
    }

    /**
     * 初期化処理
     * @param name ログのタグ名
     * @param enable デバッグが有効な場合にTrue、無効ならFalse
     */
    public static final void init(String name, boolean enable) {
        sName = name;
        sIsDebug = enable;
    }

    /**
     * リスナーの追加
     * @param listener 追加するリスナー
     */
    public static final void addListener(LogListener listener) {
        // Adding the same listener again has no effect.
        if (sListeners.indexOf(listener) < 0) {
            sListeners.add(listener);
        }
    }

    /**
     * リスナーの削除
     * @param listener 削除するリスナー
     */
    public static final void removeListener(LogListener listener) {
        sListeners.remove(listener);
    }

    // ログ出力のための共通処理
    private static void log(int type, Object... params) {
        // When debugging is disabled, listeners are not called either.
        if (!sIsDebug) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Example: d("count", 3, null) builds " count 3 (null)", and removing the first character
        // gives "count 3 (null)".
        for (int i = 0; i < params.length; i ++) {
            if (params[i] == null) {
                sb.append(" (null)");
            } else {
                sb.append(" " + params[i]);
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }
        String ret = sb.toString();

        try {
            // A type outside the three constants writes nothing to Log, but listeners still
            // receive the text.
            switch (type) {
            case TYPE_DEBUG:
                Log.d(sName, ret);
                break;
            case TYPE_ERROR:
                Log.e(sName, ret);
                break;
            case TYPE_WARNING:
                Log.w(sName, ret);
                break;
            }

            // Exceptions from Log or from a listener are swallowed. A listener that throws stops
            // the remaining listeners from being called for that message.
            for (int i = 0; i < sListeners.size(); i ++) {
                sListeners.get(i).OnLog(type, ret);
            }

        } catch (Exception ex) {
            // nothing...
        }
    }

    /**
     * デバッグ処理
     * @param params 出力するパラメータ(配列)
     */
    public static final void d(Object... params) {
        log(TYPE_DEBUG, params);
    }

    /**
     * エラー処理
     * @param params 出力するパラメータ(配列)
     */
    public static final void e(Object... params) {
        log(TYPE_ERROR, params);
    }

    /**
     * ワーニング処理
     * @param params 出力するパラメータ(配列)
     */
    public static final void w(Object... params) {
        log(TYPE_WARNING, params);
    }
}
