/*
 * Static helpers that show a Yes/No AlertDialog and report the answer through OnCloseListener.
 * Three overloads fill in the default title and button texts from IXVATROStrings and delegate to
 * the full showEx. A local listener class is instantiated once per button. After the dialog is
 * created, each instance is given the dialog, so a click can disable all buttons and the optional
 * owner view before calling onClose. Cancelling counts as No, and touching outside the dialog does
 * not cancel it.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;

/**
 * 確認ダイアログ
 */
public class ConfirmDialog {

    /**
     * ダイアログの結果を返す
     */
    public static interface OnCloseListener {
        /**
         * ダイアログクローズ イベント
         * @param result Yesの場合True、Noの場合False
         */
        public void onClose(boolean result);
    }

    /**
     * 確認ダイアログの表示.<br>
     * タイトルを指定することが出来る
     * @param ctx コンテキスト
     * @param title タイトル
     * @param text 表示する文字列
     * @param listener リスナー
     */
    public static void show(Context ctx, String title, String text,
        OnCloseListener listener)
    {
        showEx(ctx, title, text, IXVATROStrings.DIALOG_BUTTON_YES(),
            IXVATROStrings.DIALOG_BUTTON_NO(), null, listener);
    }

    /**
     * 確認ダイアログの表示.<br>
     * タイトルとボタンテキストは既定のもの
     * @param ctx コンテキスト
     * @param text 表示する文字列
     * @param listener リスナー
     */
    public static void show(Context ctx, String text, OnCloseListener listener)
    {
        showEx(ctx, IXVATROStrings.DIALOG_TITLE(), text, IXVATROStrings.DIALOG_BUTTON_YES(),
            IXVATROStrings.DIALOG_BUTTON_NO(), null, listener);
    }

    /**
     * 確認ダイアログの表示.<br>
     * タイトルとボタンテキストは既定のもの
     * @param ctx コンテキスト
     * @param text 表示する文字列
     * @param vw オーナービュー
     * @param listener リスナー
     */
    public static void showEx(Context ctx, String text, View vw,
        OnCloseListener listener)
    {
        showEx(ctx, IXVATROStrings.DIALOG_TITLE(),
            text, IXVATROStrings.DIALOG_BUTTON_YES(), IXVATROStrings.DIALOG_BUTTON_NO(), vw, listener);
    }

    /**
     * 確認ダイアログの表示
     * @param ctx コンテキスト
     * @param title タイトル
     * @param text 表示する文字列
     * @param bttYes Yesボタン表示
     * @param bttNo Noボタン表示
     * @param vw オーナービュー
     * @param listener リスナー
     */
    public static void showEx(Context ctx, String title, String text,
        String bttYes, String bttNo, View vw, OnCloseListener listener)
    {
        // Each instance reports its fixed mPositive value; onClick ignores the which argument.
        class CloseClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
            private boolean mPositive;
            private OnCloseListener mListener;
            private AlertDialog mDlg;
            private View mView;

            public CloseClickListener(OnCloseListener listener,
                boolean positive, View vw)
            {
                super();
                mListener = listener;
                mPositive = positive;
                mView = vw;
            }

            private void setDisable(int idx) {
                // getButton returns null for a button that was never set, such as the neutral one
                // here, so the null check is required.
                View v = mDlg.getButton(idx);
                if (v != null) {
                    v.setEnabled(false);
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every button and the owner view are disabled before the listener is notified, so
                // further taps are not taken as input.
                setDisable(DialogInterface.BUTTON_POSITIVE);
                setDisable(DialogInterface.BUTTON_NEGATIVE);
                setDisable(DialogInterface.BUTTON_NEUTRAL);
                if (mView != null) {
                    mView.setEnabled(false);
                }
                if (mListener != null) {
                    mListener.onClose(mPositive);
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling (for example with Back) reports false. lsNo serves as both the No
                // button and the cancel listener.
                if (mListener != null) {
                    mListener.onClose(false);
                }
            }
        }

        CloseClickListener lsYes = new CloseClickListener(listener, true, vw);
        CloseClickListener lsNo = new CloseClickListener(listener, false, vw);

        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(bttYes, lsYes);
        builder.setNegativeButton(bttNo, lsNo);

        dialog = builder.create();

        if (vw != null) {
            // The owner view becomes the dialog's custom content and is also disabled when a
            // button is clicked.
            dialog.setView(vw);
        }
        // The listeners were built before the dialog existed, so they receive it here. setDisable
        // dereferences mDlg.
        lsYes.mDlg = dialog;
        lsNo.mDlg = dialog;
        dialog.setOnCancelListener(lsNo);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
