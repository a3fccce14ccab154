/*
 * Keeps one shared instance, created by Init with an activity, behind static methods that check or
 * request the WRITE_EXTERNAL_STORAGE and GET_ACCOUNTS runtime permissions and show alert dialogs
 * whose text is picked by language code. Init must run before any of them: until then each static
 * check or dialog returns at once and each static query returns true. The instance methods do the
 * real work against currentActivity, and ShowAlertDialog builds its dialog on the UI thread,
 * sending a message to a named Unity object when OK is pressed.
 */
package com.valvirio.android_googleplay.dq8j;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class DQ8RuntimePermission
{
    /**
     * Set by Init and replaced on each later call; null before the first Init, which every static
     * method tests first.
     */
    static DQ8RuntimePermission runtimePermission;
    /**
     * Request codes handed to requestPermissions, so the activity's permission result callback can
     * tell the storage request (1) from the accounts request (2).
     */
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 2;
    /**
     * Keys shared by the three message maps; Init fills each map with one entry per code in this
     * index order, so LANG_CODE[0] keys the English text.
     */
    static final String LANG_CODE[] = {
        "ENG", "JPN", "FRA", "KOR", "KAN", "HAN"
    };
    /**
     * Fallback key used by the Show*Dialog methods when the caller's code has no entry.
     */
    static final String LANG_CODE_DEFAULT = LANG_CODE[0];
    /**
     * The maps are static and shared by every instance; a repeated Init puts the same six keys
     * again, overwriting rather than adding entries.
     */
    static HashMap<String, String> appQuitMesMap = new HashMap<>();
    static HashMap<String, String> cannotWriteStorageMesMap = new HashMap<>();
    static HashMap<String, String> cannotUseCloudSaveMesMap = new HashMap<>();
    /**
     * Activity used for checks, requests and dialogs; while it is null, IsPermissionGranted
     * answers true, IsCannotRequestPermission answers false, and CheckPermission and
     * ShowAlertDialog do nothing.
     */
    Activity currentActivity;

    public DQ8RuntimePermission()
    {
        currentActivity = null;
    }

    /**
     * Returns the instance from the latest Init, or null if Init has not run.
     */
    public static DQ8RuntimePermission Instance()
    {
        return runtimePermission;
    }

    /**
     * Call once the activity exists; calling again swaps in a fresh instance bound to the new
     * activity, and the old instance is no longer reachable through the static methods.
     */
    public static void Init(Activity activity)
    {
        runtimePermission = new DQ8RuntimePermission();
        runtimePermission.SetActivity(activity);
        // Each of the three maps gets six entries, one per LANG_CODE index, starting here with the
        // app quit texts.
        appQuitMesMap.put(LANG_CODE[0], "Required permission to start the app has been denied. The app will close.");
        appQuitMesMap.put(LANG_CODE[1], "\u30a2\u30d7\u30ea\u3092\u8d77\u52d5\u3059\u308b\u70ba\u306b\u5fc5\u9808\u306a\u6a29\u9650\u304c\u62d2\u5426\u3055\u308c\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002");
        appQuitMesMap.put(LANG_CODE[2], "La permission de lancer l'application a \u00e9t\u00e9 refus\u00e9e. L'application va fermer.");
        appQuitMesMap.put(LANG_CODE[3], "\uc560\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \uae30\ub3d9\ud558\ub294 \ub370\uc5d0 \ud544\uc694\ud55c \uad8c\ud55c\uc774 \uac70\ubd80\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc560\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.");
        appQuitMesMap.put(LANG_CODE[4], "\u542f\u52a8\u65f6\u6240\u9700\u7684\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u7a0b\u5e8f\u5373\u5c06\u5173\u95ed\u3002");
        appQuitMesMap.put(LANG_CODE[5], "\u555f\u52d5\u6642\u6240\u9700\u7684\u6b0a\u9650\u88ab\u62d2\u7d55\uff0c\u7a0b\u5f0f\u5373\u5c07\u95dc\u9589\u3002");
        cannotWriteStorageMesMap.put(LANG_CODE[0], "Required permissions denied. The app will close. Please allow the app to access \"Storage\" on your device to start the app.");
        cannotWriteStorageMesMap.put(LANG_CODE[1], "\u5fc5\u8981\u306a\u6a29\u9650\u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044\u306e\u3067\u3001\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u30a2\u30d7\u30ea\u306e\u6a29\u9650\u304b\u3089[ \u30b9\u30c8\u30ec\u30fc\u30b8 ]\u3092\u6709\u52b9\u306b\u3059\u308b\u3053\u3068\u3067\u30a2\u30d7\u30ea\u3092\u958b\u59cb\u3067\u304d\u307e\u3059\u3002");
        cannotWriteStorageMesMap.put(LANG_CODE[2], "La permission de lancer l'application a \u00e9t\u00e9 refus\u00e9e. L'application va fermer. Autorisez-la \u00e0 acc\u00e9der au Stockage pour pouvoir la lancer.");
        cannotWriteStorageMesMap.put(LANG_CODE[3], "\ud544\uc694\ud55c \uad8c\ud55c\uc774 \ud5c8\uac00\ub418\uc9c0 \uc54a\uc544 \uc560\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.\n\uc124\uc815 \uc911 [\uc571 \uad8c\ud55c]\uc5d0\uc11c [\uc800\uc7a5]\uc744 \uc720\ud6a8\ud654\ud558\uc2ed\uc2dc\uc624.");
        cannotWriteStorageMesMap.put(LANG_CODE[4], "\u6ca1\u6709\u83b7\u5f97\u6240\u9700\u7684\u6743\u9650\uff0c\u7a0b\u5e8f\u5373\u5c06\u5173\u95ed\u3002\n\u8bf7\u5f00\u542f\u8be5\u7a0b\u5e8f\u7684\u201c\u624b\u673a\u50a8\u5b58\u201d\u6743\u9650\u540e\u518d\u542f\u52a8\u7a0b\u5e8f\u3002");
        cannotWriteStorageMesMap.put(LANG_CODE[5], "\u6c92\u6709\u7372\u5f97\u6240\u9700\u7684\u6b0a\u9650\uff0c\u7a0b\u5f0f\u5373\u5c07\u95dc\u9589\u3002\n\u8acb\u958b\u555f\u8a72\u7a0b\u5f0f\u7684\u300c\u624b\u6a5f\u5167\u90e8\u5132\u5b58\u300d\u6b0a\u9650\u540e\u518d\u555f\u52d5\u7a0b\u5f0f\u3002");
        cannotUseCloudSaveMesMap.put(LANG_CODE[0], "Required permission to save to the Cloud denied. Please allow the app to access \"Contacts\" on your device and restart the app.");
        cannotUseCloudSaveMesMap.put(LANG_CODE[1], "\u30af\u30e9\u30a6\u30c9\u30bb\u30fc\u30d6\u306b\u5fc5\u8981\u306a\u6a29\u9650\u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\n\u30a2\u30d7\u30ea\u306e\u6a29\u9650\u304b\u3089[ \u9023\u7d61\u5148 ]\u3092\u6709\u52b9\u306b\u3057\u3066\u3001\u30a2\u30d7\u30ea\u3092\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        cannotUseCloudSaveMesMap.put(LANG_CODE[2], "La sauvegarde sur le Cloud n'est pas autoris\u00e9e. Autorisez l'application \u00e0 acc\u00e9der aux Contacts, puis red\u00e9marrez-la.");
        cannotUseCloudSaveMesMap.put(LANG_CODE[3], "\ud074\ub77c\uc6b0\ub4dc \uc800\uc7a5\uc5d0 \ud544\uc694\ud55c \uad8c\ud55c\uc774 \ud5c8\uac00\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc124\uc815 \uc911 [\uc571 \uad8c\ud55c]\uc5d0\uc11c [\uc8fc\uc18c\ub85d]\uc744 \uc720\ud6a8\ud654\ud55c \ud6c4 \uc560\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \ub2e4\uc2dc \uc2dc\uc791\ud558\uc2ed\uc2dc\uc624.");
        cannotUseCloudSaveMesMap.put(LANG_CODE[4], "\u6ca1\u6709\u83b7\u5f97\u4e91\u50a8\u5b58\u6240\u9700\u7684\u6743\u9650\uff0c\u7a0b\u5e8f\u5373\u5c06\u5173\u95ed\u3002\n\u8bf7\u5f00\u542f\u8be5\u7a0b\u5e8f\u7684\u201c\u901a\u8baf\u5f55\u201d\u6743\u9650\uff0c\u5e76\u91cd\u65b0\u542f\u52a8\u7a0b\u5e8f\u3002");
        cannotUseCloudSaveMesMap.put(LANG_CODE[5], "\u6c92\u6709\u7372\u5f97\u96f2\u7aef\u5132\u5b58\u6240\u9700\u7684\u6b0a\u9650\uff0c\u7a0b\u5f0f\u5373\u5c07\u95dc\u9589\u3002\n\u8acb\u958b\u555f\u8a72\u7a0b\u5f0f\u7684\u300c\u806f\u7d61\u4eba\u300d\u6b0a\u9650\uff0c\u5e76\u91cd\u65b0\u555f\u52d5\u7a0b\u5f0f\u3002");
    }

    /**
     * Asks for GET_ACCOUNTS under request code 2 if it is missing; does nothing before Init.
     */
    public static void CheckPermissionGetAccounts()
    {
        if(runtimePermission == null)
        {
            return;
        } else
        {
            runtimePermission.CheckPermission("android.permission.GET_ACCOUNTS", PERMISSION_REQUEST_GET_ACCOUNTS);
            return;
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE under request code 1 if it is missing; does nothing before
     * Init.
     */
    public static void CheckPermissionWriteExternalStorage()
    {
        if(runtimePermission == null)
        {
            return;
        } else
        {
            runtimePermission.CheckPermission("android.permission.WRITE_EXTERNAL_STORAGE", PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }
    }

    /**
     * Before Init this reports the permission as granted, so a caller goes on as if it had it.
     */
    public static boolean IsPermissionGrantedGetAccounts()
    {
        if(runtimePermission == null)
            return true;
        else
            return runtimePermission.IsPermissionGranted("android.permission.GET_ACCOUNTS");
    }

    /**
     * Before Init this returns true, so the caller is told the permission can no longer be asked
     * for, even though the instance method with a null activity would say false.
     */
    public static boolean IsCannotRequestPermissionGetAccounts()
    {
        if(runtimePermission == null)
            return true;
        else
            return runtimePermission.IsCannotRequestPermission("android.permission.GET_ACCOUNTS");
    }

    /**
     * Same rule as the GET_ACCOUNTS query, for WRITE_EXTERNAL_STORAGE: true before Init.
     */
    public static boolean IsPermissionGrantedWriteExternalStorage()
    {
        if(runtimePermission == null)
            return true;
        else
            return runtimePermission.IsPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Same rule as the GET_ACCOUNTS version: true before Init.
     */
    public static boolean IsCannotRequestPermissionWriteExternalStorage()
    {
        if(runtimePermission == null)
            return true;
        else
            return runtimePermission.IsCannotRequestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * langCode is the language code, and gameObjectName and funcName name the Unity object and
     * method to notify. An unknown or null code falls back to the English text under
     * LANG_CODE_DEFAULT.
     */
    public static void ShowAppQuitDialog(String langCode, String gameObjectName, String funcName)
    {
        // Before Init nothing is shown and the Unity callback is never sent.
        if(runtimePermission == null)
        {
            return;
        } else
        {
            String message = appQuitMesMap.get(langCode);
            // For example, langCode "FRA" picks the French entry, while "DEU" or null finds
            // nothing and the ENG entry is shown instead.
            runtimePermission.ShowAlertDialog(message != null ? message : appQuitMesMap.get(LANG_CODE_DEFAULT), gameObjectName, funcName);
            return;
        }
    }

    /**
     * Same lookup and ENG fallback as ShowAppQuitDialog, over the storage permission texts.
     */
    public static void ShowCannotWriteStorageDialog(String langCode, String gameObjectName, String funcName)
    {
        if(runtimePermission == null)
        {
            return;
        } else
        {
            String message = cannotWriteStorageMesMap.get(langCode);
            runtimePermission.ShowAlertDialog(message != null ? message : cannotWriteStorageMesMap.get(LANG_CODE_DEFAULT), gameObjectName, funcName);
            return;
        }
    }

    /**
     * Same lookup and ENG fallback, over the cloud save texts.
     */
    public static void ShowCannotUseCloudSaveDialog(String langCode, String gameObjectName, String funcName)
    {
        if(runtimePermission == null)
        {
            return;
        } else
        {
            String message = cannotUseCloudSaveMesMap.get(langCode);
            runtimePermission.ShowAlertDialog(message != null ? message : cannotUseCloudSaveMesMap.get(LANG_CODE_DEFAULT), gameObjectName, funcName);
            return;
        }
    }

    /**
     * Stores the activity without checks; passing null puts every instance method into its
     * no-activity behaviour.
     */
    public void SetActivity(Activity activity)
    {
        currentActivity = activity;
    }

    /**
     * Only asks when the permission is missing. The answer arrives in the activity's permission
     * callback tagged with requestCode. Below API 23 this never asks, because IsPermissionGranted
     * is true there.
     */
    public void CheckPermission(String permission, int requestCode)
    {
        // No activity means nothing to request against, so the call is dropped silently.
        if(currentActivity == null)
            return;
        // requestPermissions only starts the request and returns at once; the user's answer comes
        // later, so the caller cannot read it from this method.
        if(!IsPermissionGranted(permission))
            ActivityCompat.requestPermissions(currentActivity, new String[] {
                permission
            }, requestCode);
    }

    /**
     * True when the permission is missing and the system reports that no rationale should be
     * shown, as after the user chose not to be asked again; the rationale flag is also false
     * before the first request, so this is true then too. Below API 23 it is false because
     * IsPermissionGranted is true there.
     */
    public boolean IsCannotRequestPermission(String permission)
    {
        if(currentActivity == null)
            return false;
        return !IsPermissionGranted(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission);
    }

    /**
     * A null activity or null name counts as granted. Below API 23 permissions are fixed at
     * install, so the answer is always true.
     */
    public boolean IsPermissionGranted(String permission)
    {
        if(currentActivity == null || permission == null)
            return true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ContextCompat.checkSelfPermission(currentActivity, permission) == PackageManager.PERMISSION_GRANTED;
        else
            return true;
    }

    /**
     * Returns as soon as the dialog work is posted with runOnUiThread, so it can be called from a
     * non-UI thread; when already on the UI thread the runnable runs at once.
     */
    public void ShowAlertDialog(final String message, final String gameObjectName, final String funcName)
    {
        if(currentActivity == null)
        {
            return;
        } else
        {
            currentActivity.runOnUiThread(new Runnable() {

                public void run()
                {
                    // currentActivity is read when the runnable runs, so a SetActivity between
                    // posting and running changes which activity owns the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    // Back may dismiss the dialog but a touch outside may not; dismissing with
                    // back sends no Unity message, only OK does.
                    builder.setCancelable(true);
                    builder.setMessage(message);
                    // Notify the Unity side on OK only when a receiver is given
                    if(gameObjectName != null && funcName != null)
                        builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Calls funcName on the Unity GameObject named gameObjectName with
                                // an empty string argument.
                                UnityPlayer.UnitySendMessage(gameObjectName, funcName, "");
                            }
                        });
                    else
                        builder.setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
            return;
        }
    }

}
