/*
 * Shows a titled message dialog with one close button and tells an optional listener when it
 * closes. A static field holds the latest dialog, so each show hides the previous one. Pressing
 * close disables the buttons, calls the listener and clears that field. A back-key cancel calls
 * the listener but leaves the field set.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;

public class NoticeDialog {
	private static AlertDialog sDlg;
	
	/**
	 * ダイアログの「閉じる」ボタンを押した時、OFFキャンセルキーで閉じた時のリスナークラスです.
	 */
	public static interface OnCloseListener {
		void onClose();
	};

	/**
	 * ダイアログの「閉じる」ボタンを押した時、OFFキャンセルキーで閉じた時のリスナークラスです.
	 * 
	 *
	 */
	private final static class CloseClickListener
	implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		/**
		 * 入力を無効にする.
		 */
		private void setDisable(int tButton) {

			// 入力を無効にする
			View v = mDlg.getButton(tButton);
			if (v != null) {
				v.setEnabled(false);
			}
		}
		
		OnCloseListener mListener;
		AlertDialog mDlg;
		
		public CloseClickListener(OnCloseListener tListener) {
			mListener = tListener;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			// All three buttons are disabled. getButton gives null for the positive and neutral
			// buttons, which were never added, and setDisable skips those.
			setDisable(DialogInterface.BUTTON_POSITIVE);
			setDisable(DialogInterface.BUTTON_NEGATIVE);
			setDisable(DialogInterface.BUTTON_NEUTRAL);
			
			if (mListener != null) {
				mListener.onClose();
			}
			
			sDlg = null;
		}

		public void onCancel(DialogInterface dialog) {
			if (mListener != null) {
				mListener.onClose();
			}
			
			// キャンセル時は sDlg を解除しない
		}
	}

	public static void show(Context context, String title, String message, OnCloseListener listener) {
		CloseClickListener closeClickListener = new CloseClickListener( listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setNegativeButton(
			IXVATROStrings.DIALOG_BUTTON_CLOSE(),
			closeClickListener);
		
		AlertDialog dlg = builder.create();

		// This must be set before show, because onClick looks up the buttons through mDlg.
		closeClickListener.mDlg = dlg;
		
		try {
			if (sDlg != null) {
				sDlg.hide();
			}
			
			sDlg = dlg;
			dlg.setOnCancelListener(closeClickListener);
			dlg.setCanceledOnTouchOutside(false);
			
			// Any exception from hide or show is swallowed, and then the listener is never called.
			dlg.show();
		}
		catch (Exception e) {
			
		}
	}
	
	public static void showInfo(Context context, String message, OnCloseListener listener) {
		show(context, IXVATROStrings.DIALOG_TITLE_INFO(), message, listener);
	}

	public static void showError(Context context, String message, OnCloseListener listener) {
		show(context, IXVATROStrings.DIALOG_TITLE_ERROR(), message, listener);
	}
}
