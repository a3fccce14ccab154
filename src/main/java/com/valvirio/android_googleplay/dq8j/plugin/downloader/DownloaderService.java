/*
 * Decides at start whether APK expansion files must be fetched and, if so, starts the downloader
 * library's service and acts as its client until a final state arrives. Outcome data lives in
 * static fields (total, progress, done flag, result code), so a caller can start the service and
 * then poll the static getters without holding a reference. The live instance is kept statically
 * from onCreate to onDestroy so the static onCompleted can inject a completed state. Every final
 * path sets the done flag and then calls stopSelf.
 */
package com.valvirio.android_googleplay.dq8j.plugin.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.unity3d.plugin.downloader.UnityDownloaderService;

/**
 * APK拡張ファイルダウンロード処理用Service.
 */
public class DownloaderService extends Service implements IDownloaderClient {

    /**
     * 成功.
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * ダウンロード失敗.
     */
    public static final int RESULT_FAILED_DOWNLOAD = 1;

    /**
     * 接続失敗.
     */
    public static final int RESULT_FAILED_CONNECTION = 2;

    /**
     * SDカード容量不足.
     */
    public static final int RESULT_FAILED_SDCARD_FULL = 3;

    /**
     * SDカードのマウント失敗.
     */
    public static final int RESULT_FAILED_SDCARD_MOUNT = 4;

    /**
     * SDカード書き込み失敗.
     */
    public static final int RESULT_FAILED_SDCARD_WRITE = 5;

    /**
     * メモリ容量不足.
     */
    public static final int RESULT_FAILED_MEMORY_FULL = 6;

    /**
     * 自身のインスタンス.
     */
    private static DownloaderService mDownloaderService = null;

    /**
     * リモートダウンロードサービス.
     */
    private IDownloaderService mRemoteService;

    /**
     * ダウンローダークライアントのスタブ.
     */
    private IStub mDownloaderClientStub;

    /** ステータス. */
    private int mState;

    /** 総ファイルサイズ. */
    private static long mTotal;

    /** 進捗. */
    private static long mProgress;

    /** 完了フラグ. */
    private static boolean mIsDone;

    /** 結果コード. */
    private static int mResultCode;

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // Lets the static onCompleted reach the running service; it stays null whenever no
        // instance exists.
        mDownloaderService = this;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The activity class name must arrive in the "unityplayer.Activity" extra; a name that
        // does not resolve ends in the ClassNotFoundException branch as RESULT_FAILED_DOWNLOAD.
        try {
            //intentからアクティビティクラスを検索
            Class<?> clazz = Class.forName(intent
                    .getStringExtra("unityplayer.Activity"));

            //ステータスバーからのアクティビティ起動用インテント生成
            Intent clent_intent = new Intent(this, clazz);

            //新規タスク作成と必要時のタスクリセット指定
            final int intent_flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            // NEW_TASK is required because the activity is launched from a Service context rather
            // than from an activity.
            clent_intent.setFlags(intent_flags);

            //アクション、カテゴリ指定
            clent_intent.setAction(Intent.ACTION_MAIN);
            // MAIN plus LAUNCHER matches the home-screen launch intent, so the notification tap
            // brings back the app's task.
            clent_intent.addCategory(Intent.CATEGORY_LAUNCHER);

            //ダウンロード可能かどうか判定
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clent_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The library checks the expected expansion files and starts UnityDownloaderService
            // only when something is missing; pendingIntent is what its notification opens.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, UnityDownloaderService.class);

            // Any other value means the library's service was started, so this service must stay
            // alive and wait for callbacks.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                //ダウンロード必要
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                        UnityDownloaderService.class);

                // The stub is stored before connect so onServiceConnected can hand its messenger
                // over and onDestroy can disconnect it.
                if (mDownloaderClientStub != null) {
                    mDownloaderClientStub.connect(this);
                }

                //未完了にしてnotSticky
                mIsDone = false;
                // The done flag stays false and stopSelf is skipped, so pollers keep waiting until
                // onDownloadStateChanged reaches a final state.
                return START_NOT_STICKY;
            }

            //成功にする
            mResultCode = DownloaderService.RESULT_SUCCESS;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            //エラー
            mResultCode = DownloaderService.RESULT_FAILED_DOWNLOAD;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // A package lookup failure inside the library is reported with the same code as a
            // missing activity class.
            mResultCode = DownloaderService.RESULT_FAILED_DOWNLOAD;
        }

        // Reached after the no-download success path and after both exceptions; nothing is
        // pending, so the service ends at once.
        mIsDone = true;
        stopSelf();
        return START_NOT_STICKY;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // The stub exists only when a download was started, so this is null on the
        // immediate-finish paths.
        if (this.mDownloaderClientStub != null) {
            this.mDownloaderClientStub.disconnect(this);
        }

        // After this, onCompleted becomes a no-op.
        mDownloaderService = null;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    /**
     * ステータスを設定.
     *
     * @param newState ステータス
     */
    private void setState(int newState) {
        if (this.mState != newState) {
            this.mState = newState;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.google.android.vending.expansion.IDownloaderClient#
     * onServiceConnected
     * (android.os.Messenger)
     */
    public void onServiceConnected(Messenger m) {

        // ダウンロードサービスを取得してクライアントを登録しとく
        this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);

        // モバイル回線でのダウンロードを許可し、クライアントを登録する
        this.mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        // This registration is what makes the library send state and progress callbacks to this
        // object.
        this.mRemoteService.onClientUpdated(this.mDownloaderClientStub.getMessenger());

    }

    /*
     * (非 Javadoc)
     * 
     * @see com.google.android.vending.expansion.IDownloaderClient#
     * onDownloadStateChanged(int)
     */
    public void onDownloadStateChanged(int newState) {

        setState(newState);

        // Example: STATE_PAUSED_NEED_WIFI sets RESULT_FAILED_CONNECTION, then the done flag is set
        // and the service stops. Paused states therefore end the run rather than waiting.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:             //停止
            case IDownloaderClient.STATE_FETCHING_URL:     //URL取得中
            case IDownloaderClient.STATE_CONNECTING:       //接続中
            // These transient states return before the done flag is set, so the service keeps
            // running.
            case IDownloaderClient.STATE_DOWNLOADING:      //ダウンロード中
                //無視して続行
                return;

            //successfull
            case IDownloaderClient.STATE_COMPLETED:
                // Also reached through the static onCompleted.
                mResultCode = DownloaderService.RESULT_SUCCESS;
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                mResultCode = DownloaderService.RESULT_FAILED_CONNECTION;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                mResultCode = DownloaderService.RESULT_FAILED_DOWNLOAD;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                //SDカード失敗
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    mResultCode = DownloaderService.RESULT_FAILED_SDCARD_WRITE;
                } else {
                    mResultCode = DownloaderService.RESULT_FAILED_SDCARD_MOUNT;
                }
                break;

            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                // Only a mounted card counts as genuinely full; otherwise the real cause is taken
                // to be that storage is unavailable.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //指定のディレクトリに入れるスペースがない
                    mResultCode = DownloaderService.RESULT_FAILED_SDCARD_FULL;
                } else {
                    mResultCode = DownloaderService.RESULT_FAILED_SDCARD_MOUNT;
                }
                break;

            // An unlisted state leaves mResultCode at whatever it held before, initially 0, which
            // is RESULT_SUCCESS, yet the run is still marked finished.
            default:
                break;
        }

        // Every state that is not transient ends here, whether the run succeeded or failed.
        mIsDone = true;
        stopSelf();
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.google.android.vending.expansion.IDownloaderClient#onDownloadProgress
     * (com.google.android.vending.expansion.DownloadProgressInfo)
     */
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Both values are overwritten on each callback and cover all files together.
        mTotal = progress.mOverallTotal;
        mProgress = progress.mOverallProgress;
    }

    /**
     * ダウンロードの総サイズを取得.
     * 
     * @return 総サイズ
     */
    public static long getTotal() {
        // This is 0 until the first progress callback of the process, and after that it keeps the
        // previous run's value until a new callback arrives.
        return mTotal;
    }

    /**
     * 現在のダウンロード率を取得.
     * 
     * @return ダウンロード済みサイズ
     */
    public static long getProgress() {
        // The caller divides this by getTotal for a ratio, so it must check for a total of 0.
        return mProgress;
    }

    /**
     * Serviceの終了を判定.
     * 
     * @return true=終了、false=終了していない
     */
    public static boolean isEnd() {
        // Callers poll this after startService; the result code is meaningful only once this
        // returns true.
        return mIsDone;
    }

    /**
     * 結果コードを取得.
     * 
     * @return 結果コード
     */
    public static int getResultCode() {
        return mResultCode;
    }

    /**
     * サービス起動.
     * 
     * @param activity アクティビティ
     * @param intent インテント
     * @return サービスの起動に成功したか
     */
    public static boolean startService(Activity activity, Intent intent) {
        // This is cleared before starting so that a poller cannot see a finished flag left over
        // from an earlier run.
        mIsDone = false;
        ComponentName result = activity.startService(intent);
        // A null ComponentName means no matching service could be found to start.
        return result != null;
    }

    /** コピー完了時の処理. */
    public static void onCompleted() {
        if (mDownloaderService == null) {
            //インスタンスがなければ何もしない
            return;
        }

        // This runs the completed branch on the caller's thread: the result becomes success, the
        // done flag is set and the service stops.
        mDownloaderService.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
    }
}
