/*
 * Wraps the LINE SDK login API behind listener-based calls. initialize stores the channel id and
 * request code in the companion, then builds the LineApiClient on a new thread. Every other public
 * call starts a task on a fresh thread only once that client exists; otherwise it answers at once
 * with a default. LoginTask either reports success from a stored token that is valid or can be
 * refreshed, or it launches the LINE login intent from the activity or from a SnsLoginFragment.
 * That login result comes back through onActivityResult, which reports to the listener the last
 * LoginTask saved.
 */
package jp.valdefen.cup.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity

import com.linecorp.linesdk.LineAccessToken
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi

import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.SnsLoginFragment

import kotlin.jvm.internal.Ref

@Keep
class LineClient {
    @Keep
    companion object {
        private const val TAG = "CupLineClient"
        /**
         * Set only by initialize, and read by LoginTask when it builds the login intent, so
         * initialize must run before any interactive login.
         */
        private lateinit var LINE_CHANNEL_ID: String
        /**
         * Lives in the companion, so initialize overwrites it for every instance, and
         * onActivityResult ignores results with any other code.
         */
        var REQUEST_CODE = 3938
    }

    // region サブタスク実装
    private var mOnLoginListener: OnLoginListener? = null

    inner class AccessTokenTask(private val listener: OnGetAccessTokenListener) : Runnable {
        override fun run() {
            // Verifies the stored token first; if it is invalid, refreshes it and then reads the
            // current token again. Any failure or missing token yields "". For example, with an
            // expired token and a successful refresh, the listener gets the new token string.
            val isLogin: Boolean = lineApiClient!!.verifyToken().isSuccess
            val accessToken = if (isLogin) {
                lineApiClient?.currentAccessToken?.responseData?.tokenString ?: ""
            } else {
                val currentLoginStatus: LineApiResponse<LineAccessToken> = lineApiClient!!.refreshAccessToken()
                if (currentLoginStatus.isSuccess) {
                    lineApiClient?.currentAccessToken?.responseData?.tokenString ?: ""
                } else {
                    ""
                }
            }
            listener.onGetAccessToken(accessToken)
        }
    }

    inner class GetProfileTask(private val listener: OnGetProfileListener?) : Runnable {
        override fun run() {
            try {
                // Copies the SDK profile into this file's LineProfile. A null picture URL becomes
                // "". A failed response or any exception still calls the listener, with a
                // LineProfile whose fields keep their defaults.
                val profileResult: LineApiResponse<com.linecorp.linesdk.LineProfile> = lineApiClient!!.profile
                if (profileResult.isSuccess) {
                    val p = LineProfile()
                    p.displayName = profileResult.responseData.displayName
                    p.pictureURL =
                        if (profileResult.responseData.pictureUrl != null) profileResult.responseData.pictureUrl.toString() else ""
                    p.userId = profileResult.responseData.userId
                    p.statusMessage = profileResult.responseData.statusMessage
                    listener?.onGetProfile(p)
                } else {
                    // 取得失敗時は空のプロフィールを返す
                    listener?.onGetProfile(LineProfile())
                }
            } catch (e: Exception) {
                listener?.onGetProfile(LineProfile())
                e.printStackTrace()
            }
        }
    }

    inner class InitTask(
        private val context: Context,
        private val clientId: String,
        private val listener: OnInitializeListener
    ) : Runnable {
        override fun run() {
            Log.d(TAG, "Run ValdefenLinePlugin init.")
            try {
                val builder = LineApiClientBuilder(context, clientId)
                // On failure, lineApiClient keeps its previous value, so the public calls keep
                // using their fallbacks if no client was built before.
                lineApiClient = builder.build()
                listener.onInitialize(true)
            } catch (e: Exception) {
                listener.onInitialize(false)
            }
        }
    }

    inner class IsLoginTask(private val listener: OnIsLoginListener) : Runnable {
        override fun run() {
            val isLogin = lineApiClient!!.verifyToken().isSuccess
            listener.onIsLogin(isLogin)
        }
    }

    inner class LoginTask(
        val activity: Activity,
        private val listener: OnLoginListener,
        private val useFragment: Boolean
    ) : Runnable {
        override fun run() {
            // If a token is stored and it either verifies or refreshes, login reports true without
            // showing any login screen.
            if (lineApiClient!!.currentAccessToken.isSuccess) {
                if (lineApiClient!!.verifyToken().isSuccess) {
                    listener.onLogin(true)
                    return
                }
                if (lineApiClient!!.refreshAccessToken().isSuccess) {
                    listener.onLogin(true)
                    return
                }
            }
            // ログイン結果の通知先を登録
            mOnLoginListener = listener
            val applicationContext = activity.applicationContext
            // ログイン用インテントの作成
            val loginIntent = LineLoginApi.getLoginIntent(
                applicationContext, LINE_CHANNEL_ID,
                LineAuthenticationParams.Builder()
                    .scopes(listOf(Scope.PROFILE))
                    .build()
            )
            if (useFragment) {
                // フラグメントからログイン
                val fragmentRef: Ref.ObjectRef<SnsLoginFragment> =
                    Ref.ObjectRef<SnsLoginFragment>()
                try {
                    // If the lookup throws, login reports false and no fragment or forwarder is
                    // attached.
                    fragmentRef.element = SnsLoginFragment.findFragment(activity, "CupLineClient")
                } catch (e: Exception) {
                    listener.onLogin(false)
                    return
                }
                var newFragment = false
                // An existing fragment is reused and told to log in directly; otherwise a new
                // fragment is created and later added to the activity.
                if (fragmentRef.element == null) {
                    // ---------- 新規フラグメント追加 ----------
                    newFragment = true
                    fragmentRef.element = SnsLoginFragment()
                }
                val loginFragment = fragmentRef.element
                // LineLogin gets the same reference and intent that the forwarder below uses.
                loginFragment.mOnSnsLogin = LineLogin(fragmentRef, loginIntent) // 呼び出し先の設定
                // 遷移後の解除のため ActivityResultListener を設定
                loginFragment.mOnActivityResultListener =
                    ActivityResultForwarder(this@LineClient, fragmentRef, this)
                if (newFragment) {
                    // フラグメントを追加
                    fragmentRef.element.addFragment(activity as FragmentActivity, "CupLineClient")
                } else {
                    // ログイン実行のみ
                    fragmentRef.element.mOnSnsLogin?.login()
                }
            } else {
                // アクティビティからログイン
                // ログイン実行
                activity.startActivityForResult(loginIntent, REQUEST_CODE)
            }
        }
    }

    inner class LogoutTask(private val listener: OnLogoutListener) : Runnable {
        override fun run() {
            try {
                // An invalid token is treated as already logged out and reports true. Only an SDK
                // logout call or an exception can report false.
                val isLogin = lineApiClient!!.verifyToken().isSuccess
                if (isLogin) {
                    val logoutResult: LineApiResponse<*> = lineApiClient!!.logout()
                    listener.onLogout(logoutResult.isSuccess)
                } else {
                    listener.onLogout(true)
                }
            } catch (e: Exception) {
                listener.onLogout(false)
            }
        }
    }
    // endregion

    @Keep
    interface OnGetProfileListener {
        /**
         * Called on the worker thread when a task runs it, or on the caller's thread for the
         * no-client fallback.
         */
        fun onGetProfile(profile: LineProfile)
    }

    @Keep
    class LineProfile {
        var displayName: String = ""
        var pictureURL: String = ""
        /**
         * Nullable because it takes the SDK status message as it is.
         */
        var statusMessage: String? = ""
        var userId: String = ""
    }

    /**
     * Null until InitTask builds a client. Each public method checks it before starting a thread,
     * and the tasks then dereference it with !!.
     */
    private var lineApiClient: LineApiClient? = null

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        if (lineApiClient != null) {
            val task = AccessTokenTask(listener)
            Thread(task).start()
        } else {
            // Without a client, the listener gets an empty token at once, on the caller's thread.
            listener.onGetAccessToken("")
        }
    }

    fun getProfile(listener: OnGetProfileListener) {
        if (lineApiClient != null) {
            val task = GetProfileTask(listener)
            Thread(task).start()
        } else {
            // Without a client, the listener gets a profile whose fields all keep their defaults.
            listener.onGetProfile(LineProfile())
        }
    }

    @Keep
    fun initialize(context: Context, clientId: String, requestCode: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. channel id : $clientId")
        // Stored before the thread starts, so a later LoginTask uses this id even while the client
        // is still being built.
        LINE_CHANNEL_ID = clientId
        REQUEST_CODE = requestCode
        val task = InitTask(context, clientId, listener)
        Thread(task).start()
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        if (lineApiClient != null) {
            val task = IsLoginTask(listener)
            Thread(task).start()
        } else {
            // Without a client, login state is reported as false.
            listener.onIsLogin(false)
        }
    }

    @Keep
    fun login(activity: Activity, listener: OnLoginListener, useFragment: Boolean = false) {
        if (lineApiClient != null) {
            val task = LoginTask(activity, listener, useFragment)
            Thread(task).start()
        } else {
            // Without a client, login fails at once and no intent is launched.
            listener.onLogin(false)
        }
    }

    @Keep
    fun logout(listener: OnLogoutListener) {
        if (lineApiClient != null) {
            val task = LogoutTask(listener)
            Thread(task).start()
        } else {
            // Without a client, logout reports true, as when no valid token exists.
            listener.onLogout(true)
        }
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            val result = LineLoginApi.getLoginResultFromIntent(data)
            val status = result.responseCode
            // Every branch passes isSuccess, so only SUCCESS reports true, while CANCEL and all
            // error codes report false.
            val isSuccess = status == LineApiResponseCode.SUCCESS
            when (status) {
                LineApiResponseCode.SUCCESS ->
                    // サインインしました
                    mOnLoginListener?.onLogin(isSuccess)
                LineApiResponseCode.CANCEL ->
                    // サインインをキャンセルしました
                    mOnLoginListener?.onLogin(isSuccess)
                else ->
                    // サインインに失敗しました
                    mOnLoginListener?.onLogin(isSuccess)
            }
        }
    }
}
