/*
 * Runs a Steam OpenID sign-in in a WebView laid over the host activity and reports the outcome to
 * an OnLoginListener. login saves the listener and domain, then starts a worker thread that
 * fetches Steam's OpenID discovery document and takes the first URI element. LoginUrlHandler
 * builds the checkid_setup URL, with realm and return_to pointing at the caller's domain, and
 * loads it on the UI thread. LoginWebViewClient keeps Steam pages inside the WebView and treats a
 * load of the caller's domain as success. A Back key, a main-frame error or an empty URL ends the
 * flow, and cancelSteam tears the WebView down.
 */
package jp.valdefen.cup.steam

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class SteamClient(private val mActivity: Activity) {

    /**
     * Cleared right after each report through this field, so a later cancelSteam in the same flow
     * notifies nobody.
     */
    private var mOnLoginListener: OnLoginListener? = null
    /**
     * Compared against URL hosts both as given and lowercased, to spot the return_to redirect.
     */
    private var mDomain: String? = null

    private var mWebView: WebView? = null

    interface OnLoginListener {
        fun onLogin(result: Int, data: String)
    }

    interface LoginUrlCallback {
        @Throws(UnsupportedEncodingException::class)
        fun onUrlReceived(loginUrl: String)
    }

    /**
     * Does blocking network I/O, so login runs it on its own thread; it always calls the callback,
     * passing an empty string when the request or parsing fails.
     */
    private class LoginUrlFetcher(
        private val mCallback: LoginUrlCallback
    ) : Runnable {

        override fun run() {
            var ret = ""
            val url = URL(STEAM_OPEN_ID_PROVIDER)
            val connection = url.openConnection() as HttpsURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // A non-200 response leaves ret empty, so no parsing happens and the handler
                // reports DOES_NOT_RESPOND.
                val responseCode = connection.responseCode
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    ret = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection.disconnect()
            }

            var loginUrl = ""
            if (ret.isNotEmpty()) {
                try {
                    val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
                    val parser: XmlPullParser = factory.newPullParser()
                    parser.setInput(StringReader(ret))
                    var eventType: Int = parser.eventType
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            XmlPullParser.START_TAG -> {
                                // The text of the first element named URI wins; forcing
                                // END_DOCUMENT ends the loop without reading the rest.
                                if (parser.name == "URI") {
                                    loginUrl = parser.nextText()
                                    eventType = XmlPullParser.END_DOCUMENT
                                } else {
                                    eventType = parser.next()
                                }
                            }

                            XmlPullParser.END_TAG -> {
                                eventType = parser.next()
                            }

                            XmlPullParser.TEXT -> {
                                eventType = parser.next()
                            }

                            else -> {
                                eventType = parser.next()
                            }
                        } // end of when(eventType)
                    }// while
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }// if
            mCallback.onUrlReceived(loginUrl)
        }

    }

    private class LoginUrlHandler(
        private val mOnLoginListener: OnLoginListener?,
        private val mDomain: String,
        private val mSteamClient: SteamClient
    ) : LoginUrlCallback {

        @Throws(UnsupportedEncodingException::class)
        override fun onUrlReceived(loginUrl: String) {
            // Empty means the fetch or parse produced nothing; the listener held here is called
            // directly, without going through cancelSteam.
            if (loginUrl.isEmpty()) {
                mOnLoginListener?.onLogin(DOES_NOT_RESPOND, "")
                return
            }

            // Both values are URL-encoded because they go into the query; for domain
            // "example.com", realm becomes "https%3A%2F%2Fexample.com" and returnTo
            // "https%3A%2F%2Fexample.com%2Flogin%2F".
            val realm =  URLEncoder.encode("https://$mDomain", "utf-8")
            val returnTo =  URLEncoder.encode("https://$mDomain/login/", "utf-8")
            mSteamClient.mActivity.runOnUiThread {
                // Already on the UI thread here, so createWebView's own runOnUiThread runs at once
                // and mWebView is set before the next line reads it.
                mSteamClient.createWebView()
                mSteamClient.mWebView?.apply {
                    loadUrl("$loginUrl?$STEAM_LOGIN_QUERY_BASE&openid.realm=$realm&openid.return_to=$returnTo")
                } ?: mSteamClient.cancelSteam(UNKNOWN_ERROR)
            }
        }
    }

    private inner class LoginWebViewClient : WebViewClient() {

        /**
         * Returning false lets the WebView load the page itself; returning true means this client
         * handled the navigation.
         */
        private fun handleUrl(webView : WebView?, uri: Uri?) : Boolean {
            val host = uri?.host
            if(host == STEAM_DOMAIN) {
                return false
            }

            // The lowercased comparison lets a mixed-case domain such as "Example.com" match the
            // host "example.com".
            val isDomain = host == mDomain || host == mDomain?.lowercase(Locale.ENGLISH)
            if (isDomain) {
                showWebView(false)
                // The query holds the OpenID response parameters that Steam appended to return_to.
                mOnLoginListener?.onLogin(SUCCESS, uri?.query ?: "")
                mOnLoginListener = null
                // With the listener cleared, this only removes the WebView.
                cancelSteam(SUCCESS)
                return true
            }

            try {
                // The WebView was built from the application context, which is not an activity, so
                // starting an activity from it needs NEW_TASK.
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                webView?.context?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }

        /**
         * Sends hardware keys through onKeyEvent, so Back cancels the login while the page has
         * focus.
         */
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?) : Boolean {
            return onKeyEvent(event)
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?) : Boolean {
            return handleUrl(webView, request?.url)
        }

        /**
         * Older platform versions call this String variant; both variants share handleUrl.
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?) : Boolean {
            return handleUrl(webView, Uri.parse(url))
        }

        /**
         * The WebView stays GONE until a Steam page has finished loading, and it is hidden again
         * when the caller's page finishes.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val host = Uri.parse(url).host
            if (host == STEAM_DOMAIN) {
                showWebView(true)
            } else if (host == mDomain || host == mDomain?.lowercase(Locale.ENGLISH)) {
                showWebView(false)
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Every error reported through this legacy callback ends the login with LOGIN_FAILED.
            Log.e(TAG, "onReceivedError:errorCode:$errorCode")
            cancelSteam(LOGIN_FAILED)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedError:error:$error")
            // A failed subresource, such as an image, leaves the login running.
            if (request?.isForMainFrame != false) {
                cancelSteam(LOGIN_FAILED)
            }
        }

    }

    /**
     * A null or empty domain is reported as INVALID_ARGUMENT before any state is changed.
     */
    fun login(domain : String?, callback: OnLoginListener?) {
        if (domain == null || domain.isEmpty()) {
            callback?.onLogin(INVALID_ARGUMENT, "")
            return
        }

        mOnLoginListener = callback
        mDomain = domain
        val urlGetter = LoginUrlFetcher(LoginUrlHandler(callback, domain, this))
        // The fetcher, and so LoginUrlHandler.onUrlReceived, runs on this new thread; only WebView
        // work is posted to the UI thread.
        Thread(urlGetter).start()
    }

    /**
     * The WebView teardown is posted to the UI thread, but the listener is called on the calling
     * thread; from a worker thread it may therefore be called before the WebView is removed.
     */
    internal fun cancelSteam(result: Int) {
        mActivity.runOnUiThread {
            mWebView?.let {
                // The WebView is detached from its parent before it is stopped and destroyed.
                it.parent?.let { parent ->
                    (parent as ViewGroup).removeView(it)
                }
            }
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView?.destroy()
            mWebView = null
        }
        mOnLoginListener?.onLogin(result, "")
        mOnLoginListener = null
    }

    internal fun createWebView() {
        mActivity.runOnUiThread {
            // Built from the application context and kept GONE until a Steam page has finished
            // loading.
            mWebView = WebView(mActivity.applicationContext).apply {

                visibility = View.GONE
                isFocusableInTouchMode = true
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                }

                setOnKeyListener { _, _, e ->
                    onKeyEvent(e)
                }

                webViewClient = LoginWebViewClient()
            }

            // Attaches to the first child of the activity's content frame, which has to be a
            // ViewGroup, as a full-size overlay.
            val content = mActivity.findViewById<View>(android.R.id.content) as ViewGroup
            val layout = content.getChildAt(0) as ViewGroup
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY
            )
            layout.addView(mWebView, params)
        }
    }

    /**
     * Each Back event, down or up, calls cancelSteam; only the first reports CANCEL, because
     * cancelSteam clears the listener.
     */
    private fun onKeyEvent(event: KeyEvent?) : Boolean {
        if(event?.keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSteam(CANCEL)
        }
        // Only Back is consumed, and it cancels the login; the WebView handles every other key.
        return event?.keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Posted to the UI thread because WebView callbacks and the worker both call it; bringToFront
     * puts the overlay above the activity's other views.
     */
    private fun showWebView(isShow: Boolean) {
        mActivity.runOnUiThread {
            if (isShow) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val TAG = "SteamClient"
        /**
         * Result codes passed to OnLoginListener.onLogin; only the success reported from handleUrl
         * carries data, and every other report passes an empty string.
         */
        private const val SUCCESS = 0
        private const val CANCEL = 1
        private const val INVALID_ARGUMENT = 2
        private const val LOGIN_FAILED = 3
        private const val NOT_SUPPORT_PLATFORM = 4
        private const val NOT_SUPPORT_OS = 5
        private const val DOES_NOT_RESPOND = 6
        private const val UNKNOWN_ERROR = 99

        private const val STEAM_DOMAIN = "steamcommunity.com"
        private const val STEAM_OPEN_ID_PROVIDER = "https://$STEAM_DOMAIN/openid/"
        /**
         * In OpenID 2.0, identifier_select lets the provider pick the signed-in identity, and
         * checkid_setup lets the user interact with the login page.
         */
        private const val STEAM_LOGIN_QUERY_BASE =
            ("openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select"
                    + "&openid.identity=http://specs.openid.net/auth/2.0/identifier_select"
                    + "&openid.mode=checkid_setup&openid.ns=http://specs.openid.net/auth/2.0")
    }

}
