/*
 * Wraps a spinner progress dialog that the caller shows, hides and finally frees. A back-key
 * cancel goes to the listener, and touches outside the dialog don't cancel it.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * ウェイト表示クラスです.
 * 
 */
public class Waiter implements DialogInterface.OnCancelListener {
	public interface OnWaiterCancelListener {
		public void onCancel();
	}
	
	private ProgressDialog mDialog;
	private OnWaiterCancelListener mListener;

	public Waiter(Context context, String title, OnWaiterCancelListener listener) {
		mListener = listener;
		mDialog = new ProgressDialog(context);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setTitle(title);
		mDialog.setOnCancelListener(this);
		mDialog.setCanceledOnTouchOutside(false);	
	}

	public void show() {
		mDialog.show();
	}

	public void hide() {
		mDialog.hide();
	}
	
	public boolean isShowing() {
		return mDialog.isShowing();
	}
	
	/**
	 * Dismisses the dialog instead of only hiding it, so call this when the wait is over.
	 */
	public void free() {
		mDialog.dismiss();
	}
	
	public void setMessage(String msg) {
		mDialog.setMessage(msg);
	}
	
	public void onCancel(DialogInterface dialog) {
		mListener.onCancel();
	}
}
