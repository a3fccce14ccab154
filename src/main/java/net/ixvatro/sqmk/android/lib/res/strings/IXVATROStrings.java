/*
 * Returns fixed Japanese texts for the library's dialogs: yes, no and close buttons, the plain,
 * info and error titles, and the connection-failure message.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

/**
 * ライブラリが表示する文字列.
 */
public class IXVATROStrings {
    public static String DIALOG_BUTTON_YES() {
        return "はい";
    }

    public static String DIALOG_BUTTON_NO() {
        return "いいえ";
    }

    public static String DIALOG_BUTTON_CLOSE() {
        return "閉じる";
    }

    public static String DIALOG_TITLE() {
        return "確認";
    }

    public static String DIALOG_TITLE_INFO() {
        return "お知らせ";
    }

    public static String DIALOG_TITLE_ERROR() {
        return "エラー";
    }

    public static String ERROR_CONNECTION() {
        return "通信に失敗しました";
    }
}
