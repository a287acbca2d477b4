/*
 * Runs a web login inside an in-app WebView overlay and reports the outcome through
 * OnLoginListener. login builds or takes an endpoint URL, stores its host as returnHost and stores
 * the listener, then creates a hidden overlay holding the WebView and a cancel button.
 * SiwaWebViewClient shows the overlay while pages on the Apple ID host load, hides it on the
 * return host, and hands other hosts to outside apps. The page ends the flow by calling
 * postMessage through the JavaScript bridge, while load errors, the back key or the cancel button
 * end it through cancelSIWA. Either path clears returnHost, tears the views down on the UI thread,
 * calls the listener if still set and then drops it.
 */
package jp.valdefen.siwa

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import java.util.UUID

class SiwaClient(
    private val mActivity: Activity
) {
    private var mWebView: WebView? = null
    private var mLayout: LinearLayout? = null
    /**
     * Host of the login endpoint, used to hide the overlay once the flow returns there. After it
     * is cleared to null, a URL with no host matches it in the when branches below.
     */
    private var returnHost: String? = null
    /**
     * Nulled after the first result, so later cancels or messages report nothing.
     */
    private var mOnLoginListener: OnLoginListener? = null

    interface OnLoginListener {
        /**
         * result is one of the RESULT_ codes; data holds the page's message on success and is
         * empty otherwise.
         */
        fun onLogin(result: Int, data: String)
    }

    inner class SiwaWebViewClient : WebViewClient() {
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return onKeyEvent(event)
        }

        /**
         * Legacy overload for older platforms; both overloads share handleUrl.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrl(view, Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUrl(view, request?.url)
        }

        /**
         * Applies the same host rule as handleUrl once a page finishes loading, so a redirect that
         * skipped shouldOverrideUrlLoading still updates visibility.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val urlHost = Uri.parse(url).host
            when (urlHost) {
                returnHost -> showWebView(false)
                APPLE_ID_DOMAIN -> showWebView(true)
            }
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Any error reported through this legacy overload ends the login.
            Log.e(TAG, "onReceivedError:errorCode:" + errorCode)
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        /**
         * This callback fires for subresources as well, but only a failed main page ends the login.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.e(TAG, "onReceivedError:error:$error")
            // A null request is treated like a main-frame failure.
            if (request?.isForMainFrame != false) {
                cancelSIWA(RESULT_ERROR_LOGIN)
            }
        }

        /**
         * Returning false lets the WebView load the URL itself; true blocks it. For example, a
         * link to another site opens in an outside app, with FLAG_ACTIVITY_NEW_TASK because the
         * WebView was built with the application context, not an Activity. A failed launch is only
         * printed, and the URL is still blocked.
         */
        private fun handleUrl(view: WebView?, url: Uri?): Boolean {
            return when (url?.host) {
                APPLE_ID_DOMAIN -> {
                    showWebView(true)
                    false
                }
                returnHost -> {
                    showWebView(false)
                    false
                }
                else -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        view?.context?.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
            }
        }
    }

    /**
     * Exposed to page scripts under JAVASCRIPT_INTERFACE_NAME; its methods run on a WebView
     * background thread, not the UI thread.
     */
    inner class JSInterface {
        @JavascriptInterface
        fun postMessage(data: String) {
            returnHost = null
            mActivity.runOnUiThread {
                clearViews(this@SiwaClient)
            }
            // Locks the same monitor as the @Synchronized cancelSIWA, so a message and a cancel
            // cannot both deliver a result.
            synchronized(this@SiwaClient) {
                // An empty message counts as a failed login.
                if (data.isEmpty()) {
                    mOnLoginListener?.onLogin(RESULT_ERROR_LOGIN, data)
                } else {
                    mOnLoginListener?.onLogin(RESULT_SUCCESS, data)
                }
                mOnLoginListener = null
            }
        }

        private fun clearViews(siwaClient: SiwaClient) {
            siwaClient.mLayout?.let {
                if (it.parent != null) {
                    (it.parent as ViewGroup).removeView(it)
                }
            }
            siwaClient.mWebView?.stopLoading()
            siwaClient.mLayout?.visibility = View.GONE
            siwaClient.mWebView?.destroy()
            siwaClient.mWebView = null
            siwaClient.mLayout = null
        }
    }

    @Synchronized
    private fun cancelSIWA(resultCode: Int) {
        returnHost = null
        mActivity.runOnUiThread {
            mLayout?.let {
                if (it.parent != null) {
                    (it.parent as ViewGroup).removeView(it)
                }
            }
            mWebView?.stopLoading()
            mLayout?.visibility = View.GONE
            mWebView?.destroy()
            mWebView = null
            mLayout = null
        }
        mOnLoginListener?.onLogin(resultCode, "")
        mOnLoginListener = null
    }

    /**
     * Truncates toward zero: 4 dp at density 2.75 gives 11.0, so 11 px.
     */
    private fun convertDp2Px(dp: Int): Int {
        val metrics = mActivity.applicationContext.resources.displayMetrics
        return (dp * metrics.density).toInt()
    }

    /**
     * Builds the overlay hidden; it becomes visible only when an Apple ID page loads. The first
     * child of the content view must be a ViewGroup, or the cast throws.
     */
    private fun createWebView() {
        mActivity.runOnUiThread {
            // An overlay left open by an earlier login goes first, so that it cannot end this one.
            mLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
            mWebView?.destroy()
            mWebView = WebView(mActivity.applicationContext).apply {
                settings.javaScriptEnabled = true
                addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
                setOnKeyListener { _, _, keyEvent ->
                    onKeyEvent(keyEvent)
                }
                webViewClient = SiwaWebViewClient()
            }
            val parentView = (mActivity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup

            val listener = View.OnClickListener {
                cancelSIWA(RESULT_CANCEL)
            }
            val cancelLayout = LinearLayout(mActivity.applicationContext)
            mLayout = LinearLayout(mActivity.applicationContext).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(mActivity.resources.getColor(R.color.siwa_background_color, null))
            }

            val cancelButton = Button(mActivity.applicationContext).apply {
                text = mActivity.getString(R.string.siwa_cancel)
                background = ContextCompat.getDrawable(mActivity.applicationContext, R.drawable.selector)
                setPadding(
                    convertDp2Px(2),
                    convertDp2Px(1),
                    convertDp2Px(2),
                    convertDp2Px(1)
                )
                setOnClickListener(listener)
            }
            val cancelButtonParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                setMargins(
                    convertDp2Px(4),
                    convertDp2Px(4),
                    0,
                    convertDp2Px(4)
                )
            }
            cancelLayout.addView(cancelButton, cancelButtonParams)
            // Leaves room for the cancel row: a 2000 px portrait parent gives a 1900 px WebView,
            // and a 1000 px landscape parent gives 900 px. A parent not yet laid out reports 0,
            // which gives a zero-height WebView.
            val factor =
                if (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    0.95
                else
                    0.9
            val webViewHeight = (parentView.height * factor).toInt()
            mLayout?.addView(
                mWebView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, webViewHeight)
            )
            mLayout?.addView(
                cancelLayout,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            mLayout?.visibility = View.GONE
            parentView.addView(
                mLayout,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * Regex.matches needs the whole string to match; the pattern is compiled on each call.
     */
    private fun isMatch(src: String, regex: String): Boolean {
        return Regex(regex).matches(src)
    }

    private fun onKeyEvent(keyEvent: KeyEvent?): Boolean {
        if (keyEvent?.keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSIWA(RESULT_CANCEL)
        }
        // Only back is consumed, and it cancels on both its down and up events. The WebView
        // handles every other key itself.
        return keyEvent?.keyCode == KeyEvent.KEYCODE_BACK
    }

    private fun showWebView(isShow: Boolean) {
        mActivity.runOnUiThread {
            if (isShow) {
                mLayout?.visibility = View.VISIBLE
                // Focus lets the back key reach onKeyEvent; bringToFront puts the overlay above
                // its siblings.
                mLayout?.requestFocus()
                mLayout?.bringToFront()
            } else {
                mLayout?.visibility = View.GONE
            }
        }
    }

    fun login(appId: String?, domain: String?, userId: String?, onLoginListener: OnLoginListener?) {
        // A missing userId becomes "guestUser" plus a random UUID, whose hyphens REGEX_USER_ID
        // accepts.
        val _userId: String = if (userId.isNullOrEmpty()) "guestUser" + UUID.randomUUID() else userId
        if (appId.isNullOrEmpty() || domain.isNullOrEmpty()) {
            onLoginListener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }

        //引数のチェック
        val isMatchAppId = isMatch(appId, REGEX_APP_ID)
        val isMatchDomain = isMatch(domain, REGEX_DOMAIN)
        val isMatchUserId = isMatch(_userId, REGEX_USER_ID)
        if (isMatchAppId && isMatchDomain && isMatchUserId) {
            val timestamp = System.currentTimeMillis()
            val endPoint = StringBuilder()
                .append("https://")
                .append(domain)
                .append("/app/v1/")
                .append(appId)
                .append("/login/")
                .append(_userId)
                .append("?t=")
                .append(timestamp)
            login(endPoint.toString(), onLoginListener)
        } else {
            onLoginListener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }
    }

    /**
     * Host and listener are stored before the UI work runs. A second call replaces the listener,
     * so the earlier one gets no result.
     */
    fun login(endPoint: String, onLoginListener: OnLoginListener?) {
        returnHost = Uri.parse(endPoint).host
        mOnLoginListener = onLoginListener
        // Inside this block the code is already on the UI thread, so createWebView's runOnUiThread
        // runs at once and mWebView is set before the null check.
        mActivity.runOnUiThread {
            createWebView()
            if (mWebView != null) {
                mWebView?.loadUrl(endPoint)
            } else {
                cancelSIWA(RESULT_ERROR_UNKNOWN)
            }
        }
    }

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_CANCEL = 1
        const val RESULT_INVALID_ARGUMENT = 2
        const val RESULT_ERROR_LOGIN = 3
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5
        const val RESULT_ERROR_UNKNOWN = 99

        private const val TAG = "SiwaClient"
        private const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"
        private const val APPLE_ID_DOMAIN = "appleid.apple.com"

        /**
         * Letters, digits, hyphens and dots only.
         */
        private const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Each label starts with a letter or digit and is 2 to 62 characters long, the last part
         * is letters only, and an optional port may follow. "login.example.com:8443" passes, while
         * "a.com" fails because "a" is a single character.
         */
        private const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        /**
         * Letters, digits and hyphens only, so a UUID-based guest id fits.
         */
        private const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"
    }
}
