/*
 * Carries the failing API object's class name as its message, or null when no API object is given.
 */
package net.ixvatro.sqmk.android.lib.api;

/**
 * API呼び出しの失敗. メッセージは失敗したAPIのクラス名(不明ならnull).
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(ApiBase api) {
        super(api == null ? null : api.getClass().getName());
    }
}
