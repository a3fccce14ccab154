/*
 * Shows a WebView inside an AlertDialog, restricts browsing to a static whitelist of domain
 * suffixes, and reports page events, page HTML and cookies to a listener supplied by the caller.
 * The constructor builds the layout and starts cookie syncing. show() stores the listener, loads
 * the URL and displays the dialog. free() or the Back key dismisses the dialog and stops syncing.
 * The inner WebViewClient checks URLs against the whitelist when navigation is overridden, when a
 * page starts and when it finishes, and it toggles a progress spinner. After each whitelisted page
 * finishes, it runs JavaScript that calls back through the "jsIntf" bridge to hand over the HTML
 * (kept in mSource) and document.cookie (split by parseCookie). URLs it refuses are remembered so
 * the load errors they cause are not reported.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

/**
 * Cookie対応のブラウザ
 */
public class BrowserDialog implements DialogInterface.OnKeyListener {

    public static interface OnBrowserEventListener {
        /**
         * Returning true lets the WebView load the URL. Returning false blocks it and records it
         * as refused, so a later load error for that URL is not reported through onReadError.
         */
        public boolean onLoading(BrowserDialog vw, String url);
        public void onStarted(BrowserDialog vw, String url);
        public void onFinished(BrowserDialog vw, String url);
        public void onGetCookie(BrowserDialog vw, String url, List<String> cookieItems);
        public void onReadError(BrowserDialog vw);
        public void onBlackUrl(BrowserDialog vw, String url);
        public void onBack(BrowserDialog vw);
    }

    /**
     * Shared by all instances. Entries are domain suffixes that checkWhiteDomain matches label by
     * label from the right. While the list is empty, every URL that has a host is rejected.
     */
    private static List<String> sWhiteList = new ArrayList<>();
    /**
     * These three characters are filled in on the first parseCookie call; a zero value means they
     * are not yet set.
     */
    private static char sDoubleQuote;
    private static char sSingleQuote;
    private static char sSemicolon;

    private WebView mWebView;
    /**
     * Written through the JavaScript bridge by setSource and cleared at each page start. It is
     * volatile so that a thread other than the writer reads the latest value.
     */
    private volatile String mSource;
    private AlertDialog mDialog;
    private OnBrowserEventListener mListener;
    /**
     * Captured before any override is applied, so setDefaultUserAgent can restore the WebView's
     * own user agent.
     */
    private String mDefaultUserAgent;
    private ProgressBar mProgress;
    private TextView mTextView;
    /**
     * Hidden EditText at the top of the layout; every shown state change keeps it GONE.
     */
    private EditText mDummy;

    /**
     * URLホワイトリストの追加
     * @param url
     */
    public static void addWhiteDomain(String url) {
        if (sWhiteList.indexOf(url) < 0) {
            sWhiteList.add(url);
        }
    }

    /**
     * ユーザーエージェントの修正
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        // A null value leaves the current user agent unchanged, so passing null to the constructor
        // keeps the WebView default.
        if (userAgent != null) {
            mWebView.getSettings().setUserAgentString(userAgent);
        }
    }

    /**
     * デフォルトユーザーエージェントに戻す
     */
    public void setDefaultUserAgent() {
        setUserAgent(mDefaultUserAgent);
    }

    /**
     * クッキーの保存
     * @param context
     * @param url
     * @param value
     */
    public void addCookie(Context context, String url, String value) {
        NetUtils.getCookieManager(context).setCookie(url, value);
        // Asks CookieSyncManager to write cookies out now rather than waiting for its periodic
        // sync.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * クッキーの文字列を分解し、個々のクッキー文字列として返す。<br>
     * クオートで囲まれた中に；が入っている場合は区切りとして扱わない。<br>
     * attrsに含まれている項目(expires等)は直前のクッキーに付加する。
     * @param cookie いわゆるcookie文字列
     * @return 個々のクッキー文字列のリスト
     */
    public static List<String> parseCookie(String cookie) {

        // クッキーの属性名
        String attrs[] = {
            "expires", "domain", "path", "secure"
        };
        // list collects finished cookies, sb accumulates the current cookie plus any attributes
        // that follow it, and replaced builds the quote-masked copy of the input.
        ArrayList<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        StringBuilder replaced = new StringBuilder();

        try {
            if (sDoubleQuote == 0) {
                sDoubleQuote = '"';
                sSingleQuote = '\'';
                sSemicolon = ';';
            }
        } catch (Exception ex) {
            // do nothing.
        }

        // クオーテーションで囲まれた部分に";"が入っている場合にすり替える。
        try {
            // The input is scanned only if it contains a quote. Each quote character flips its own
            // flag, and a semicolon is replaced by a tab while either flag is set. Example: a=1;
            // b="x;y" becomes a=1; b="x<tab>y", so the split below yields two items instead of
            // three.
            if (cookie.indexOf("\"") > -1 || cookie.indexOf("'") > -1) {
                boolean ancDouble = false;
                boolean ancSingle = false;
                for (int j = 0; j < cookie.length(); j ++) {
                    char c = cookie.charAt(j);
                    if (c == sDoubleQuote) {
                        ancDouble = !ancDouble;
                    }
                    if (c == sSingleQuote) {
                        ancSingle = !ancSingle;
                    }
                    if (c == sSemicolon && (ancDouble || ancSingle)) {
                        replaced.append('\t');
                    } else {
                        replaced.append(c);
                    }
                }
                cookie = replaced.toString();
            }
        } catch (Exception ex) {
            // 処理なし。
        }

        // クッキーをわける
        String[] cookies = cookie.split(";");
        // Worked example: a=1; path=/; b="x;y" splits into a=1, path=/ and b="x;y". path is an
        // attribute, so the result is ["a=1; path=/; ", "b=\"x;y\"; "].
        for (int i = 0; i < cookies.length; i ++) {

            // The tab placeholders are turned back into semicolons before splitting. The split
            // happens at the first '=' only, so a value that contains '=' stays whole.
            String[] params = cookies[i].replace("\t", ";").trim().split("=", 2);

            int len = params.length;
            if (len >= 1) {
                String nam = params[0].trim();
                // Normalised form of the item: "name=value; " or, for an item without '=', "name;
                // ".
                String cky = nam + "; ";
                if (len > 1) {
                    cky = String.format("%s=%s; ", nam, params[1].trim());
                }
                boolean attr = false;

                // attrsに含まれている項目か判定する
                for (int j = 0; j < attrs.length; j ++) {
                    // The match is exact and case-sensitive, so "Path=/" is treated as a new
                    // cookie rather than as an attribute.
                    if (attrs[j].equals(nam)) {
                        attr = true;
                        break;
                    }
                }
                if (attr) {
                    sb.append(cky);

                } else {
                    // 属性以外の項目は新しいクッキーとして扱う
                    if (sb.length() > 0) {
                        list.add(sb.toString());
                    }
                    // A non-attribute item closes the previous cookie. If the item has no '=' it
                    // is dropped, because only items with len > 1 start the new builder.
                    sb = new StringBuilder();
                    if (len > 1) {
                        sb.append(cky);
                    }
                }
            }
        }

        // 残りのクッキーをリストに加える
        if (sb.length() > 0) {
            list.add(sb.toString());
        }

        return list;
    }

    /**
     * コンストラクタ
     * @param ctx コンテキスト
     * @param user UA
     */
    public BrowserDialog(Context ctx, String user) {
        super();

        // クッキー同期の開始
        CookieSyncManager.createInstance(ctx);
        // createInstance must run before getInstance is used. startSync is paired with the
        // stopSync call in free().
        CookieSyncManager.getInstance().startSync();

        // 画面上のViewの設定
        mWebView = new WebView(ctx);
        // The client's constructor registers itself on mWebView as the "jsIntf" JavaScript object,
        // so it must be created after mWebView is assigned.
        mWebView.setWebViewClient(new InnerWebViewClient(this));
        // The WebView stays invisible while a page loads and the spinner and text show.
        // onPageFinished makes it visible again.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(true);

        // The default is read before setUserAgent overrides it.
        mDefaultUserAgent = mWebView.getSettings().getUserAgentString();
        setUserAgent(user);

        RelativeLayout.LayoutParams pa;

        pa = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        pa.setMargins(8, 0, 8, 0);
        mWebView.setLayoutParams(pa);

        mProgress = new ProgressBar(ctx);
        pa = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgress.setLayoutParams(pa);
        mProgress.setId(1);

        mTextView = new TextView(ctx);
        mTextView.setText(" サイトに接続しています......");
        pa = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pa.setMargins(8, 0, 8, 0);
        mTextView.setLayoutParams(pa);

        //フォーカス用ダミー
        mDummy = new EditText(ctx);
        pa = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mDummy.setLayoutParams(pa);
        mDummy.setVisibility(View.GONE);

        RelativeLayout relativeLayout = new RelativeLayout(ctx);
        relativeLayout.addView(mWebView);
        relativeLayout.addView(mProgress);
        relativeLayout.addView(mTextView);
        relativeLayout.addView(mDummy);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ctx);
        // The builder is used only to create the dialog; the view, title and key listener are set
        // on the dialog it returns.
        mDialog = builder.create();
        mDialog.setView(relativeLayout);
        mDialog.setTitle("インフォーメーション");
        mDialog.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes Back so no default handling runs after free(). Other keys pass
        // through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            free();
            if (mListener != null) {
                mListener.onBack(this);
            }
            return true;
        }
        return false;
    }

    /**
     * ダイアログの表示を行う
     * @param url
     * @param listener
     */
    public void show(final String url, OnBrowserEventListener listener) {
        // The listener is stored before loading because the client's page callbacks report to it.
        mListener = listener;
        load(url);
        mDialog.show();
    }

    /**
     * ダイアログ表示の解除とリソースの解放を行う
     */
    public void free() {
        mDialog.hide();
        mDialog.dismiss();
        // Ends the cookie sync that the constructor started.
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * サイトをロードする
     * @param url ロードするURL
     */
    public void load(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * サイトのソースを返す
     */
    public String getSource() {
        // Null while a page loads and until the injected script calls setSource.
        return mSource;
    }

    /**
     * WebViewの取出し
     */
    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Webのイベントを扱う
     */
    private class InnerWebViewClient extends WebViewClient {

        /**
         * URLs this client blocked, kept so that onReceivedError can suppress their errors. Each
         * entry is removed when its error arrives.
         */
        private ArrayList<String> mRefusedUrls;
        private BrowserDialog mBrowserDialog;

        public InnerWebViewClient(BrowserDialog vw) {
            super();
            mRefusedUrls = new ArrayList<>();
            mBrowserDialog = vw;
            // Makes this object's public methods (setSource, startLoading, setCookie,
            // openExternalBrowser) callable from page JavaScript as window.jsIntf.
            mWebView.addJavascriptInterface(this, "jsIntf");
        }

        public void setSource(String s) {
            mSource = s;
        }

        // 次の画面へ移動する場合
        public void startLoading(final String url) {
            // The load is posted to the WebView's thread because this method can be reached from
            // page JavaScript. It runs the same whitelist and listener check as a normal
            // navigation, and loads the URL only if that check does not override it.
            mWebView.post(new Runnable() {
                public void run() {
                    if (!shouldOverrideUrlLoading(mWebView, url)) {
                        mWebView.loadUrl(url);
                    }
                }
            });
        }

        public void setCookie(String url, String cookie) {
            // The raw document.cookie string is split into one entry per cookie before it reaches
            // the listener.
            mListener.onGetCookie(mBrowserDialog, url, parseCookie(cookie));
        }

        public void openExternalBrowser(String url) {
            Misc.callBrowser(mBrowserDialog.mDialog.getContext().getApplicationContext(), url);
        }

        private void callSetCookie() {
            // A javascript: URL runs in the current page and passes its URL and cookie string back
            // through the bridge.
            String td = "javascript:window.jsIntf.setCookie(document.URL, document.cookie);";
            mWebView.loadUrl(td);
        }

        private boolean checkWhiteDomain(String url) {
            boolean acc = false;
            String match = url;
            int st = match.indexOf("http:");
            if (st > 0 && match.indexOf("://") > st) {
                match = match.substring(st);
            }
            Uri uri = Uri.parse(match);
            String domain = uri.getHost();
            // A URL with no host, such as the javascript: URLs this class loads itself, is
            // accepted.
            if (domain == null) {
                return true;
            }
            String[] domains = domain.split("\\.");
            int cnt = 0;
            while (!acc && cnt < sWhiteList.size()) {
                String[] dms = sWhiteList.get(cnt).split("\\.");
                if (dms.length <= domains.length) {
                    acc = true;
                    int dcnt = domains.length;
                    for (int i = dms.length - 1; i > -1; i --) {
                        if (!dms[i].equals(domains[-- dcnt])) {
                            acc = false;
                            break;
                        }
                    }

                    if (acc) {
                        break;
                    }
                }
                cnt ++;
            }
            return acc;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView load. A whitelisted URL loads unless the listener's
            // onLoading returns false, in which case it is recorded as refused; with no listener
            // set, it loads. A URL outside the whitelist is recorded, reported through onBlackUrl
            // and stopped.
            boolean acc = checkWhiteDomain(url);

            if (acc) {
                acc = false;
                if (mListener != null) {
                    acc = !mListener.onLoading(mBrowserDialog, url);
                }

                if (acc && mRefusedUrls.indexOf(url) < 0) {
                    mRefusedUrls.add(url);
                }
                return acc;
            } else {
                if (mRefusedUrls.indexOf(url) < 0) {
                    mRefusedUrls.add(url);
                }
                mListener.onBlackUrl(mBrowserDialog, url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clears the previous source and view and shows the spinner, so the old page isn't
            // visible while the new one loads.
            mSource = null;
            mProgress.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mDummy.setVisibility(View.GONE);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.clearView();

            if (checkWhiteDomain(url)) {
                mListener.onStarted(mBrowserDialog, url);
            } else {
                mListener.onBlackUrl(mBrowserDialog, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // For a page outside the whitelist, the view is cleared and the spinner stays visible.
            // No source or cookies are collected.
            if (!checkWhiteDomain(url)) {
                mWebView.clearView();
                return;
            }

            // 中身をすべて取り出してソースとして返す
            String td = "javascript:window.jsIntf.setSource("
                + "document.documentElement.outerHTML" + ");";
            // The whole HTML is sent into setSource. mSource is filled only when that bridge call
            // arrives, which need not happen before onFinished below.
            mWebView.loadUrl(td);

            callSetCookie();
            mProgress.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mDummy.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus(View.FOCUS_DOWN);
            mListener.onFinished(mBrowserDialog, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl)
        {
            // The spinner is hidden for any error. An error for a refused URL is not reported, and
            // its entry is removed so a later failure of the same URL is reported.
            mProgress.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);

            // 拒否したURLのエラーは通知しない
            if (mRefusedUrls.indexOf(failingUrl) < 0) {
                mListener.onReadError(mBrowserDialog);
            } else {
                mRefusedUrls.remove(failingUrl);
            }
        }
    }
}
