/*
 * Drives QuitDialog's static API in the order the game's scripts use it: Create, RegistActivity,
 * SetLabel and SetTarget, then OpenQuitDialog, whose ids count up from 1. Each answer is expected
 * as a message to the target under log tag "Unity": OnPositive, OnNegative or OnCancel with the
 * dialog's id. CloseQuitDialog must close a dialog without sending anything, and Destroy then
 * Create must bring back the default labels.
 */
package com.valvirio.android_googleplay.dq8j.quitdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.valvirio.android_googleplay.dq8.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The quit dialog as the game's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class QuitDialogTest {

    /**
     * Returns the last message under tag "Unity", or null if nothing was logged.
     */
    static String lastSent() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Clicks the given button, then idles the main looper so the posted answer is sent before it
     * is read.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts the id OpenQuitDialog returns and hands back the dialog it put up.
     */
    static AlertDialog open(int expectedId) {
        assertEquals(expectedId, QuitDialog.OpenQuitDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensNumberedDialogsAndSendsTheAnswerToTheTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuitDialog.Create();
        QuitDialog.RegistActivity(activity);
        QuitDialog.SetLabel("冒険の終わり", "ゲームを終了しますか？", "はい", "いいえ");
        QuitDialog.SetTarget("TitleMenu");

        AlertDialog first = open(1);
        assertTrue(first.isShowing());
        assertEquals("冒険の終わり", shadowOf(first).getTitle().toString());
        assertEquals("ゲームを終了しますか？", shadowOf(first).getMessage().toString());
        assertEquals("はい", first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("いいえ", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(R.mipmap.app_icon, shadowOf(first).getIconId());
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals("TitleMenu.OnPositive(1)", lastSent());

        click(open(2), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("TitleMenu.OnNegative(2)", lastSent());

        // Back is a cancel; its message appears only after the looper runs.
        open(3).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TitleMenu.OnCancel(3)", lastSent());

        AlertDialog fourth = open(4);
        QuitDialog.CloseQuitDialog(4);
        assertFalse(fourth.isShowing());
        // Closing by id sends nothing, so the last message is still dialog 3's.
        assertEquals("TitleMenu.OnCancel(3)", lastSent());

        QuitDialog.Destroy();
        // After Destroy and Create the earlier labels are gone, the positive button reads Yes and
        // ids restart at 1.
        QuitDialog.Create();
        assertEquals("Yes", open(1).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
