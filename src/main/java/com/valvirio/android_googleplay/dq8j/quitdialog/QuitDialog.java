package com.valvirio.android_googleplay.dq8j.quitdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.valvirio.android_googleplay.dq8.R;
import com.unity3d.player.UnityPlayer;

/** 
 * ゲーム終了ダイアログ.
 */
public class QuitDialog {
	
	/**
	 * インスタンス.
	 */
	private static QuitDialog quitDialogInstance;
	
	/**
	 * 静的なカレントアクティビティ.
	 */
	private static Activity staticCurrentActivity;
	
	/**
	 * ユニークID用.
	 */
	private int uniqueIDCount = 0;
	
	/**
	 * ダイアログ用.
	 */
	private SparseArray<AlertDialog> dialogMap = new SparseArray<AlertDialog>();
	
	/**
	 * 通知先GameObjectの名前.
	 */
	private String sendGameObjectName;
	
	/**
	 * ラベル.
	 */
	private String labelTitle;
	
	/**
	 * ラベル.
	 */
	private String labelMessage;
	
	/**
	 * ラベル.
	 */
	private String labelPositive;
	
	/**
	 * ラベル.
	 */
	private String labelNegative;
	
	/**
	 * コンストラクタ.
	 */
	public QuitDialog() {
		// These defaults apply until SetLabel or SetTarget is called.
		this.labelPositive = "Yes";
		this.labelNegative = "No";
		this.labelTitle = "Title";
		this.labelMessage = "Message";
		this.sendGameObjectName = "QuitDialogFlow";
	}
	
	/** 
	 * UnityからAlertDialogを起動する.
	 * 
	 * @return ユニークなダイアログのID
	 */
	public static int OpenQuitDialog() { 
		// Get() returns null until Create() has run, and again after Destroy(). Create() must
		// precede every static call.
		return QuitDialog.Get().showAlertDialog();
	}

	/** 
	 * UnityからAlertDialogを閉じる.
	 * @param id ダイアログのID
	 */
	public static void CloseQuitDialog(int id) 
	{ 
		// ダイアログの終了
		QuitDialog.Get().dissmissAlertDialog(id);
	}

	/**
	 * 表示ラベル設定.
	 * 
	 * @param labelTitle タイトル
	 * @param labelMessage 本文
	 * @param labelPositive Yesボタンのメッセージ
	 * @param labelNegative Noボタンのメッセージ
	 */
	public static void SetLabel(
			String labelTitle,
			String labelMessage,
			String labelPositive,
			String labelNegative) {
		QuitDialog.Get().setDialogLabel(labelTitle, labelMessage, labelPositive, labelNegative);
	}

	/**
	 * 通知先GameObjectの名前、YesNonoをユニティ側に返す必要あり！.
	 * 
	 * @param sendGameObjectName Manager Behaviorのあるゲームオブジェクト名
	 */
	public static void SetTarget(String sendGameObjectName) {
		QuitDialog.Get().setSendTarget(sendGameObjectName);
	}
	
	/**
	 * インスタンス生成.
	 */
	public static void Create() {
		if (quitDialogInstance == null) {
			quitDialogInstance = new QuitDialog();
		}
	}
	
	/** 
	 * インスタンス破棄.
	 */
	public static void Destroy() {
		
		if (quitDialogInstance != null) {
			quitDialogInstance = null;
		}
	}
	
	/** 
	 * 静的なカレントアクティビティを レジストする.
	 * 
	 * @param currentactvity アクティビティ
	 */
	public static void RegistActivity(Activity currentactvity) {
		staticCurrentActivity = currentactvity;
	}
	
	/**
	 * インスタンス取得.
	 * @return インスタンス
	 */
	private static QuitDialog Get() {		
		return quitDialogInstance;
	}
	
	/**
	 * 表示ラベルを設定.
	 * 
	 * @param labelTitle タイトル
	 * @param labelMessage 本文
	 * @param labelPositive Yesボタンのメッセージ
	 * @param labelNegative Noボタンのメッセージ
	 */
	public void setDialogLabel(
			String labelTitle,
			String labelMessage,
			String labelPositive,
			String labelNegative) {
		this.labelTitle = labelTitle;
		this.labelMessage = labelMessage;
		this.labelPositive = labelPositive;
		this.labelNegative = labelNegative;
	}
	
	/**
	 * 通知先GameObjectの名前を設定する .
	 * 
	 * @param sendGameObjectName Manager Behaviorのあるゲームオブジェクト名
	 */
	public void setSendTarget(String sendGameObjectName) {
		this.sendGameObjectName = sendGameObjectName;
	}
	
	/**
	 * 関数を実行したときに AlertDialog を生成し、作成したダイアログには ユニーク
	 * ID を発行.
	 * 
	 * @return 生成されたダイアログの ユニークID を返す
	 */
	public int showAlertDialog() {

		// IDs start at 1 per instance. After Destroy() and Create() they restart at 1.
		this.uniqueIDCount++;
		final int id = this.uniqueIDCount;
		
		// RegistActivity must have been called first. The dialog is built later on the UI thread,
		// so the ID returns before the dialog exists.
		final Activity act = staticCurrentActivity;
		act.runOnUiThread(new Runnable() {
			public void run() {
				
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							log("yes " + id + ":" + labelMessage);
							// Unity receives the dialog ID as a string. sendGameObjectName is read
							// at click time, so SetTarget also affects dialogs already open.
							UnityPlayer.UnitySendMessage(sendGameObjectName, "OnPositive", String.valueOf(id));
							synchronized (dialogMap) { dialogMap.delete(id); }
						}
					};
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							log("no " + id + ":" + labelMessage);
							UnityPlayer.UnitySendMessage(sendGameObjectName, "OnNegative", String.valueOf(id));
							synchronized (dialogMap) { dialogMap.delete(id); }
						}
					};
					AlertDialog alertDialog = new AlertDialog.Builder(act)
						.setIcon(R.mipmap.app_icon)
						.setCancelable(true)
						.setTitle(labelTitle)
						.setMessage(labelMessage)
						.setPositiveButton(labelPositive, positiveListener)
						.setNegativeButton(labelNegative, negativeListener)
						.create();
					// Outside taps are ignored, but the back key still cancels because the dialog
					// is cancelable, and that sends OnCancel.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								log("cancel " + id + ":" + labelMessage);
								UnityPlayer.UnitySendMessage(sendGameObjectName, "OnCancel", String.valueOf(id));
								synchronized (dialogMap) { dialogMap.delete(id); }
							}
						});
						// The dialog is registered only after show(). Every button or cancel path
						// removes it again.
						alertDialog.show();
						// 表示したダイアログを登録。
						synchronized (dialogMap) { dialogMap.put(id, alertDialog); }
			}
		});

		return id;
	}

	/**
	 * 指定したダイアログを 閉じる.
	 * 
	 * @param id ダイアログ
	 */
	public void dissmissAlertDialog(int id) {
		// Unknown or already-closed IDs are ignored. That includes an ID whose dialog has not yet
		// been registered on the UI thread. dismiss() does not fire the cancel listener, so Unity
		// gets no callback for this close.
		// The map is shared with the UI thread, which adds and removes dialogs.
		synchronized (dialogMap) {
			AlertDialog alertDialog = dialogMap.get(id);
			if (alertDialog != null) {
				alertDialog.dismiss();
				dialogMap.remove(id);
				PrintDialogMap();
			}
		}
	}

	/**
	 * ログ出力用（出力は行わない）.
	 * @param s メッセージ
	 */
	private void log(String s) {
	}
	
	/**
	 * 多重起動状況の出力用（出力は行わない）.
	 */
	public void PrintDialogMap() {
	}
}
