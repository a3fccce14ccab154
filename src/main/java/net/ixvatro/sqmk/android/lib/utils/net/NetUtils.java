/*
 * Runs an HTTP GET or POST on a new thread with Apache HttpClient and hands the result to a
 * listener, optionally saving response cookies in the WebView cookie store. The four public
 * wrappers each call innerGetAsyncHttp, which starts a Sender thread. That thread calls
 * getInnerHttp, which normalizes the URL, builds a fresh client and request, runs it, and returns
 * the response, client and body stream together. After the listener returns, the thread shuts the
 * client's connection manager down. A static user agent string, set through setUserAgent, is added
 * to each later request when it is not null.
 */
package net.ixvatro.sqmk.android.lib.utils.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * 動的Webコンテンツ取得ライブラリ
 *
 */
public class NetUtils {

	/**
	 * GET Method
	 */
    public static final int METHOD_GET = 0;

    /**
     * POST Method
     */
    public static final int METHOD_POST = 1;

    /**
     * デフォルトタイムアウト時間(ms)
     */
    private static final int TIME_OUT = 30000;

    /**
     * リクエストに使うUAを格納
     */
    private static String sUserAgent = null;

    /**
     * リクエストに使うユーザーエージェント文字列設定
     * @param userAgentString ユーザーエージェント文字列
     */
    public static void setUserAgent(final String userAgentString) {
    	// Stored in a plain static field that each request thread reads; null means no User-Agent
    	// header is added.
    	sUserAgent = userAgentString;
    }

    /**
     * クッキーマネージャーを取得
     * @param context コンテキスト
     * @return クッキーマネージャー
     */
    public static final CookieManager getCookieManager(Context context) {
    	// Syncing first also checks that CookieSyncManager exists: getInstance throws when
    	// createInstance has not run yet, so the catch creates it from the application context and
    	// syncs again. Expired cookies are then dropped before the shared CookieManager is
    	// returned.
    	try {
    		CookieSyncManager.getInstance().sync();
    	} catch (Exception e) {
    		CookieSyncManager.createInstance(context.getApplicationContext());
    		CookieSyncManager.getInstance().sync();
    	}
    	CookieManager.getInstance().acceptCookie();
    	CookieManager.getInstance().removeExpiredCookie();
    	return CookieManager.getInstance();
    }

    /**
     * クッキーをクリアする
     * @param context コンテキスト
     */
    public static final void clearCookie(Context context) {
    	// Goes through getCookieManager so the sync manager is created if needed before the
    	// removal is synced.
    	NetUtils.getCookieManager(context).removeAllCookie();
    	CookieSyncManager.getInstance().sync();
    }

    /**
     * 非同期でGETする
     * @param uri URI
     * @param headers 追加のHTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param listener リスナ
     */
    public static final void getAsyncHttp(final String uri, final Map<String, List<String>> headers,
			final Map<String, String> param, final OnGetAsyncHttpListener listener) {
    	// Without cookies, context is passed as null and is never read.
    	NetUtils.innerGetAsyncHttp(METHOD_GET, uri, headers, param, listener, false, null);
    }

    /**
     * 非同期でGETする(Cookieをセットする)
     * @param uri URI
     * @param headers 追加のHTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param listener リスナ
     * @param context クッキーをセットするためのコンテキスト
     */
    public static final void getAsyncHttpWithCookie(final String uri, final Map<String, List<String>> headers,
			final Map<String, String> param, final OnGetAsyncHttpListener listener, final Context context) {
    	NetUtils.innerGetAsyncHttp(METHOD_GET, uri, headers, param, listener, true, context);
    }

    /**
     * 非同期でPOSTする
     * @param uri URI
     * @param headers 追加のHTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param listener リスナ
     */
    public static final void postAsyncHttp(final String uri, final Map<String, List<String>> headers,
			final Map<String, String> param, final OnGetAsyncHttpListener listener) {
    	NetUtils.innerGetAsyncHttp(METHOD_POST, uri, headers, param, listener, false, null);
    }

    /**
     * 非同期でPOSTする(CookieをセットしてPOSTする)
     * @param uri URI
     * @param headers 追加のHTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param listener リスナ
     * @param context クッキーをセットするためのコンテキスト
     */
    public static final void postAsyncHttpWithCookie(final String uri, final Map<String, List<String>> headers,
			final Map<String, String> param, final OnGetAsyncHttpListener listener, final Context context) {
    	NetUtils.innerGetAsyncHttp(METHOD_POST, uri, headers, param, listener, true, context);
    }

    /**
     * 内部で生成する非同期HTTPメソッド
     * @param method メソッド
     * @param uri URI
     * @param headers 追加のHTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param listener リスナ
     * @param flagHasCookie クッキー使うかどうか
     * @param context クッキーをセットするためのコンテキスト
     */
    public static final void innerGetAsyncHttp(final int method, final String uri,
    		final Map<String, List<String>> headers, final Map<String, String> param,
    		final OnGetAsyncHttpListener listener, final boolean flagHasCookie, final Context context) {

		// Local thread class: method, flagHasCookie and context come from the enclosing final
		// parameters, while the other inputs are copied into the fields below.
		class Sender extends Thread {

    		@Override
    		public void run() {
    			HttpClientResponce result = null;
    			GetAsyncHttpException exception = null;
    			try {
    				// exception stays null on success, so the listener can test it to tell failure
    				// from success.
    				try {
    					result = NetUtils.getInnerHttp(
    							method, mUri, mHeaders, mParam, flagHasCookie, context);
    				} catch (Exception e) {
    					// Any failure, such as a malformed URL or an I/O error from execute, is
    					// wrapped with its cause and reported through the listener instead of
    					// escaping the thread.
    					exception = new GetAsyncHttpException();
    					exception.initCause(e);
    					IXVATROApplication.printStackTrace(this, e);
    					result = null;
    				}

    				// On failure the listener gets null for both the response and the stream.
    				if (result == null)
    					mOnGetAsyncHttpListener.onReceive(mUri, null, null, exception);
    				else
    					mOnGetAsyncHttpListener.onReceive(
    							mUri, result.getHttpResponce(), result.getResponce(), exception);
				} finally {
    				// Shutdown runs after onReceive returns and closes the connection behind the
    				// body stream, so a listener must read the stream inside onReceive and not
    				// keep it for later.
    				if (result != null) {
    					try {
    						result.getHttpClient().getConnectionManager().shutdown();
    					} catch (Exception e2) {
    						IXVATROApplication.printStackTrace(this, e2);
    					}
    				}
    			}
    		}

           	private String mUri = null;
           	private Map<String, List<String>> mHeaders = null;
           	private Map<String, String> mParam = null;
           	private OnGetAsyncHttpListener mOnGetAsyncHttpListener = null;
        }
        // The fields are set before start(), which makes them visible to the new thread; the call
        // returns at once, and onReceive runs on the Sender thread, not the caller's.
        Sender sender = new Sender();
        sender.mUri = uri;
        sender.mHeaders = headers;
        sender.mParam = param;
        sender.mOnGetAsyncHttpListener = listener;
        sender.start();
    }

    /**
     * GetHttpでの通信
     * @param method GETかPOST
     * @param targetUrl 接続先URL
     * @param headers HTTPヘッダ
     * @param param POSTをURLエンコードするパラメータ
     * @param hasCookie クッキーをセットするかどうか
     * @param context クッキーをセットするためのコンテキスト
     * @return HttpClientResponceオブジェクト
     * @throws KeyStoreException キーストアエラー
     * @throws NoSuchAlgorithmException 無いアルゴリズムを使った
     * @throws CertificateException 説明不要
     * @throws IOException 説明不要
     * @throws KeyManagementException 説明不要
     * @throws UnrecoverableKeyException 説明不要
     */
    private static final HttpClientResponce getInnerHttp(final int method, final String targetUrl,
            final Map<String, List<String>> headers, final Map<String, String> param, boolean hasCookie,
            Context context)
    		throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, KeyManagementException, UnrecoverableKeyException {

        String token = targetUrl;

        // Parsed first; an unknown protocol or a bad form throws MalformedURLException, which the
        // Sender reports to the listener.
        URL url = new URL(token);

        try {
            // A string that is already a valid URI is used as it is, so its escapes (an encoded
            // "&" in a parameter) stay as they are.
            new URI(token);
        } catch (URISyntaxException invalid) {
            try {
                URI uri = new URI(
                        url.getProtocol(),
                        url.getUserInfo(),
                        url.getHost(),
                        url.getPort(),
                        url.getPath(),
                        url.getQuery(),
                        url.getRef());
                token = uri.toURL().toString();
            } catch (URISyntaxException use) { }
        }

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        
        // Registers https on port 443 with the default SSL socket factory in this client's own
        // scheme registry; a new client is built for each request, so calls share no connection
        // state.
        Scheme scheme = new Scheme("https", sf, 443);

        DefaultHttpClient client = new DefaultHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(scheme);
        
        // HTTP/1.1, no Expect: 100-continue and a UTF-8 content charset are placed in the
        // per-request context passed to execute.
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
        httpContext.setAttribute("http.protocol.expect-continue", false); 
        httpContext.setAttribute("http.protocol.content-charset", HTTP.UTF_8);

        HttpRequestBase requestBase = null;
        if (method == METHOD_GET) {
        	// Only the GET branch sets the 30 second connect and read timeouts and the cookie
        	// policy; a POST keeps the client's default parameters.
        	HttpParams httpParams = client.getParams();
        	HttpConnectionParams.setConnectionTimeout(httpParams, NetUtils.TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParams, NetUtils.TIME_OUT);

            httpParams.setParameter("http.protocol.cookie-policy", "compatibility");

            // For GET, each param entry becomes a client parameter under its own key, not a query
            // string pair, so the URL itself must carry any query.
            if (param != null) {
    			Iterator<Entry<String, String>> iterator = param.entrySet().iterator();
    			while (iterator.hasNext()) {
    				Entry<String, String> entry = iterator.next();
    				httpParams.setParameter(entry.getKey(), entry.getValue());
    			}
            }
        	requestBase = new HttpGet(token);
        } else {
            requestBase = new HttpPost(token);
            // Entries become a UTF-8 form body in map iteration order; for example {a=1, b=x y}
            // encodes as a=1&b=x+y, and a null map sends an empty body.
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            if ( param != null ){
    			Iterator<Entry<String, String>> iterator =
    					param.entrySet().iterator();
    			while ( iterator.hasNext() ){
    				Entry<String, String> entry = iterator.next();
    				postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
    			}
            }
            ((HttpPost)requestBase).setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
        }
        // Locale.toString gives the underscore form, such as ja_JP, which is sent as it is.
        requestBase.addHeader("Accept-Language", Locale.getDefault().toString());
        if (sUserAgent != null)
        	requestBase.addHeader("User-Agent", sUserAgent);

        //ヘッダを登録
        if (headers != null) {
        	// addHeader appends rather than replaces, so each value in a list becomes its own
        	// header line, and a caller header named User-Agent or Accept-Language is sent in
        	// addition to the ones above. A null value list throws NullPointerException, which
        	// reaches the listener.
        	Iterator<Entry<String, List<String>>> iterator =
        			headers.entrySet().iterator();
        	while(iterator.hasNext()) {
        		Entry<String, List<String>> header = iterator.next();
        		List<String> list = header.getValue();
        		for (int i = 0; i < list.size(); i++) 
            		requestBase.addHeader(header.getKey(), list.get(i));
        	}
        }

        HttpResponse httpResponse = client.execute(requestBase, httpContext);
        // Each Set-Cookie value is stored against the normalized token URL; then expired cookies
        // are pruned and the store is synced.
        if (hasCookie) {
            Header[] responseHeaders = httpResponse.getHeaders("SET-COOKIE");
            CookieManager manager = NetUtils.getCookieManager(context);

            for (int i = 0; i < responseHeaders.length; i++) {
            	manager.setCookie(token, responseHeaders[i].getValue());
            }

            manager.removeExpiredCookie();
            CookieSyncManager.getInstance().sync();
        }

        // The client is returned with the open body stream so the Sender can shut it down once the
        // listener is done with the stream.
        return new HttpClientResponce(
        		httpResponse, client, httpResponse.getEntity().getContent());
    }

    /**
     * Http通信の結果を格納
     */
    private static class HttpClientResponce {
        /**
         * Holds the three results of one request; the client is kept only so that its connection
         * manager can be shut down after the listener runs.
         */
        private HttpResponse mHttpResponse = null;
        private DefaultHttpClient mHttpClient = null;
        private InputStream mResponce = null;

        public HttpClientResponce(HttpResponse httpResponse, DefaultHttpClient httpClient,
        		InputStream responce) {
            mHttpResponse = httpResponse;
            mHttpClient = httpClient;
            mResponce = responce;
        }

        public HttpResponse getHttpResponce() {
        	return mHttpResponse;
        }

        public DefaultHttpClient getHttpClient() {
        	return mHttpClient;
        }

        public InputStream getResponce() {
        	return mResponce;
        }
    }

    /**
     * コンテンツ取得完了リスナ
     *
     */
    public interface OnGetAsyncHttpListener {

    	/**
    	 * 通信完了時点で呼ばれるコンテンツリスナ
    	 * @param uri URL
    	 * @param response HTTPレスポンス
    	 * @param result 結果
    	 * @param exception 通信失敗時の例外(成功時はnull)
    	 */
        public void onReceive(final String uri, final HttpResponse response, final InputStream result,
        		GetAsyncHttpException exception);

    }

    /**
     * Carries the real failure as its cause, set with initCause by the Sender; it has no message
     * of its own.
     */
    public static class GetAsyncHttpException extends Exception {

		private static final long serialVersionUID = 1L;
    }

}
