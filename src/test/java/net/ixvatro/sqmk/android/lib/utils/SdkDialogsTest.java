/*
 * Exercises BrowserDialog, ConfirmDialog, NoticeDialog and Waiter on a Robolectric activity. Each
 * listener call is recorded as a string in heard, and the tests assert the order. Dialog listeners
 * run through the main looper, so the tests drain it with idle after a click or cancel and only
 * then read heard. The browser test calls its WebViewClient directly to check the white list, the
 * error reports and the back key. parseCookie is checked on a single header string.
 */
package net.ixvatro.sqmk.android.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's dialogs report their buttons, back and cancel to their listeners. */
@RunWith(RobolectricTestRunner.class)
public class SdkDialogsTest {
    Activity activity;
    List<String> heard = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs every queued main-looper task, so listener calls that dialogs posted have happened
     * before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the button and drains the looper, so the dialog's listener has already run when the
     * caller returns.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void browserKeepsToItsWhiteListAndBackFreesIt() {
        BrowserDialog browser = new BrowserDialog(activity, "SQSM-TEST/1.0");
        BrowserDialog.addWhiteDomain("example.com");
        browser.show("https://www.example.com/news", new BrowserDialog.OnBrowserEventListener() {
            public boolean onLoading(BrowserDialog vw, String url) {
                heard.add("loading " + url);
                return true;
            }
            public void onStarted(BrowserDialog vw, String url) {
                heard.add("started " + url);
            }
            public void onFinished(BrowserDialog vw, String url) {
                heard.add("finished " + url);
            }
            public void onGetCookie(BrowserDialog vw, String url, List<String> cookieItems) {
            }
            public void onReadError(BrowserDialog vw) {
                heard.add("error");
            }
            public void onBlackUrl(BrowserDialog vw, String url) {
                heard.add("black " + url);
            }
            public void onBack(BrowserDialog vw) {
                heard.add("back");
            }
        });
        WebView web = browser.getWebView();
        assertEquals("SQSM-TEST/1.0", web.getSettings().getUserAgentString());
        assertEquals("https://www.example.com/news", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The client's callbacks are invoked directly rather than by loading pages, so each one
        // reaches the listener before the next line.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://www.example.com/news", null);
        client.onPageFinished(web, "https://www.example.com/news");
        // A white-listed URL is not overridden and is reported through onLoading; a page start on
        // another host reports onBlackUrl instead of started, and that page's finish adds nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        client.onPageStarted(web, "https://badexample.com/", null);
        client.onPageFinished(web, "https://badexample.com/");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://evil.org/"));
        // A white-listed host inside the query string does not let evil.org through.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://evil.org/?next=http://www.example.com/"));
        // The error on the black-listed URL adds nothing; only the white-listed one adds "error".
        client.onReceivedError(web, -2, "refused", "https://evil.org/");
        client.onReceivedError(web, -2, "failed", "https://www.example.com/missing");
        assertEquals(List.of("started https://www.example.com/news", "finished https://www.example.com/news",
                "loading https://example.com/next", "black https://badexample.com/", "black https://evil.org/",
                "black https://evil.org/?next=http://www.example.com/", "error"), heard);

        // Back is consumed by the dialog, closes it and calls onBack last.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
        assertEquals("back", heard.get(heard.size() - 1));
    }

    @Test
    public void parseCookieKeepsQuotedSemicolonsAndJoinsAttributes() {
        // Each item ends in "; ". Attributes such as expires, path and secure are joined onto the
        // cookie before them. A quoted semicolon stays inside the value, and the = inside YWI= is
        // kept.
        assertEquals(List.of("a=1; ", "b=\"x;y\"; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/; secure; ", "c=3; ", "d=YWI=; "),
                BrowserDialog.parseCookie("a=1; b=\"x;y\"; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/; secure; c=3; d=YWI="));
    }

    @Test
    public void confirmReportsYesNoAndCancelAndDisablesItsButtons() {
        View owner = new View(activity);
        // showEx also takes a View; after yes, both the negative button and owner are disabled.
        ConfirmDialog.showEx(activity, "セーブしますか？", owner, result -> heard.add("closed " + result));
        AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確認", shadowOf(yes).getTitle().toString());
        click(yes, DialogInterface.BUTTON_POSITIVE);
        assertFalse(yes.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        assertFalse(owner.isEnabled());

        ConfirmDialog.show(activity, "Title", "Text", result -> heard.add("closed " + result));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ConfirmDialog.show(activity, "Text", result -> heard.add("closed " + result));
        // Cancelling reports false, as the negative button does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(List.of("closed true", "closed false", "closed false"), heard);
    }

    @Test
    public void noticeCallsOnCloseAndASecondOneHidesTheFirst() {
        NoticeDialog.showInfo(activity, "メンテナンスのお知らせ", () -> heard.add("info closed"));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(info).getTitle().toString());
        NoticeDialog.showError(activity, "通信エラー", () -> heard.add("error closed"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // A second notice hides the first, but the first still calls its onClose when cancelled
        // later, so heard follows close order, not show order.
        assertFalse(info.isShowing());
        assertEquals("エラー", shadowOf(error).getTitle().toString());
        click(error, DialogInterface.BUTTON_NEGATIVE);
        // The clicked dialog's negative button stays disabled after the click.
        assertFalse(error.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        info.cancel();
        idle();
        assertEquals(List.of("error closed", "info closed"), heard);
    }

    @Test
    public void waiterCancelReachesTheListener() {
        Waiter waiter = new Waiter(activity, "通信中", () -> heard.add("cancelled"));
        waiter.show();
        assertTrue(waiter.isShowing());
        // Cancelling the shown dialog reaches the Waiter's listener once the looper runs.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(List.of("cancelled"), heard);
    }
}
