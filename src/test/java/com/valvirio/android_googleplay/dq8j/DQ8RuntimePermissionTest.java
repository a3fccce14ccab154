/*
 * Exercises DQ8RuntimePermission's static API, which works against the Activity handed to Init.
 * Before Init, every call answers granted and unrequestable and shows nothing; after it, answers
 * follow Robolectric's package manager. The tests also cover requests for a missing permission
 * only, and the three dialogs whose OK button sends a message. Those messages are read back from
 * the log under tag "Unity". NAME_ASCENDING order makes
 * a_beforeInitEverythingAnswersGrantedAndUnrequestable run before any other test of this class has
 * called Init.
 */
package com.valvirio.android_googleplay.dq8j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Runtime permissions and their dialogs, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DQ8RuntimePermissionTest {
    /**
     * STORAGE backs the WriteExternalStorage calls and ACCOUNTS the GetAccounts calls.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    /**
     * Builds a created, started and resumed Activity and passes it to Init, so every later static
     * call in the test works against this Activity and its package manager.
     */
    Activity init() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DQ8RuntimePermission.Init(activity);
        return activity;
    }

    /**
     * Collects, oldest first, the messages logged under tag "Unity"; the dialog test reads the
     * last entry as the one an OK click sent.
     */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void a_beforeInitEverythingAnswersGrantedAndUnrequestable() {
        assertTrue(DQ8RuntimePermission.IsPermissionGrantedWriteExternalStorage());
        assertTrue(DQ8RuntimePermission.IsPermissionGrantedGetAccounts());
        assertTrue(DQ8RuntimePermission.IsCannotRequestPermissionWriteExternalStorage());
        assertTrue(DQ8RuntimePermission.IsCannotRequestPermissionGetAccounts());
        // Without Init these calls must do nothing: no request is made and no dialog appears.
        DQ8RuntimePermission.CheckPermissionWriteExternalStorage();
        DQ8RuntimePermission.ShowAppQuitDialog("ENG", "Obj", "Quit");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grantsAndRefusalsAreReportedAsAndroidReportsThem() {
        Activity activity = init();
        // A refused permission with no rationale to show counts as one that cannot be requested;
        // turning the rationale on for STORAGE flips that answer.
        assertFalse(DQ8RuntimePermission.IsPermissionGrantedWriteExternalStorage());
        assertTrue(DQ8RuntimePermission.IsCannotRequestPermissionWriteExternalStorage());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertFalse(DQ8RuntimePermission.IsCannotRequestPermissionWriteExternalStorage());

        // Granting ACCOUNTS must leave STORAGE refused, since each call checks its own permission.
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        assertTrue(DQ8RuntimePermission.IsPermissionGrantedGetAccounts());
        assertFalse(DQ8RuntimePermission.IsCannotRequestPermissionGetAccounts());
        assertFalse(DQ8RuntimePermission.IsPermissionGrantedWriteExternalStorage());
    }

    @Test
    public void checkAsksOnlyForAMissingPermission() {
        Activity activity = init();
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        // ACCOUNTS is already granted, so this Check must not issue any request; the missing
        // STORAGE is then requested alone, with its own request code.
        DQ8RuntimePermission.CheckPermissionGetAccounts();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        DQ8RuntimePermission.CheckPermissionWriteExternalStorage();
        assertEquals(DQ8RuntimePermission.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Clicks OK, then idles the main looper so any work the click posted runs before the log is
     * read.
     */
    static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index 0 opens the quit dialog, 1 the cannot-write-storage dialog, and any other index the
     * cannot-use-cloud-save dialog; returns the latest dialog shown.
     */
    AlertDialog show(int which, String lang, String object, String method) {
        switch (which) {
            case 0: DQ8RuntimePermission.ShowAppQuitDialog(lang, object, method); break;
            case 1: DQ8RuntimePermission.ShowCannotWriteStorageDialog(lang, object, method); break;
            default: DQ8RuntimePermission.ShowCannotUseCloudSaveDialog(lang, object, method); break;
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogsSpeakTheAskedLanguageAndOkSendsTheMessage() {
        init();
        // Each message is checked only by its opening words; index i in both arrays matches the
        // dialog that show(i) opens.
        String[] japanese = {"アプリを起動する為に", "必要な権限が許可されていないので", "クラウドセーブに必要な権限"};
        String[] english = {"Required permission to start", "Required permissions denied", "Required permission to save to the Cloud"};
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = show(i, "JPN", "Title", "OnPermission" + i);
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith(japanese[i]));
            click(dialog);
            // OK sends object.method() built from the given names: Title and OnPermission0 give
            // "Title.OnPermission0()".
            assertEquals("Title.OnPermission" + i + "()", sent().get(sent().size() - 1));
            // An unknown language code such as XXX falls back to the English text.
            assertTrue(show(i, "XXX", "Title", "OnPermission" + i).isShowing());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(english[i]));
        }
        // With a null object and method, OK must send nothing, so the log length stays as it was.
        int before = sent().size();
        click(show(0, "KOR", null, null));
        assertEquals(before, sent().size());
    }
}
