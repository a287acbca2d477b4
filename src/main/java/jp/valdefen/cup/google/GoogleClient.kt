/*
 * Wraps the Google Sign-In client so callers can sign in, check login state, read the ID token and
 * profile, and sign out through listener callbacks. `initialize` must run first, because every
 * other call except `getAccessToken` and `getProfile` uses the `mGoogleSignInClient` it assigns.
 * `login` tries a silent sign-in when a previous account exists and otherwise starts the sign-in
 * intent. With `silent` false the result comes back through the host activity; with `silent` true
 * it comes back through a `SnsLoginFragment`. Either way it reaches `onActivityResult`, which
 * stores the account and tells the listener saved by `login`. `getAccessToken` and `getProfile`
 * only read that stored account.
 */
package jp.valdefen.cup.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment

@Keep
class GoogleClient {
    @Keep
    interface OnGetProfileListener {
        fun onGetProfile(profile: GoogleProfile)
    }

    @Keep
    class GoogleProfile {
        /**
         * Profile fields default to empty strings, so a listener gets "" rather than null when
         * there is no account or a value is missing.
         */
        var id: String = ""
        var displayName: String = ""
        var photoURL: String = ""
    }

    /**
     * Accessing this before `initialize` throws `UninitializedPropertyAccessException`.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Set only by a successful silent sign-in or by `onActivityResult`, and cleared by `logout`.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    /**
     * Holds the listener from the most recent `login` call, so a second `login` before the first
     * completes redirects both results to the newer listener.
     */
    private var mOnLoginListener: OnLoginListener? = null

    /**
     * ログインイベントを捕捉するために、SnsLoginFragmentのインスタンスでログインに関連するイベントを処理するメソッドです。
     */
    private fun signIn(activity: Activity, silent: Boolean) {
        // Here the result goes to the activity, which has to forward it to onActivityResult
        // below.
        if (!silent) {
            val signInIntent = mGoogleSignInClient.signInIntent
            activity.startActivityForResult(signInIntent, REQUEST_CODE)
            return
        }

        val foundFrg: SnsLoginFragment?
        try {
            // A failed fragment lookup is reported to the listener as a failed login instead of
            // propagating.
            foundFrg = SnsLoginFragment.findFragment(activity, TAG)
        } catch (e: Exception) {
            mOnLoginListener?.onLogin(false)
            e.printStackTrace()
            return
        }
        // Reuses the fragment left under `TAG` if one is found; otherwise a new one is created and
        // must be added before it can launch anything.
        val frg = foundFrg ?: SnsLoginFragment()

        frg.mOnSnsLogin = object : OnSnsLogin {
            override fun login() {
                val signInIntent = mGoogleSignInClient.signInIntent
                frg.startActivityForResult(signInIntent, REQUEST_CODE)
            }
        }

        frg.mOnActivityResultListener = object : OnActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                this@GoogleClient.onActivityResult(requestCode, resultCode, data)
                // The fragment is removed after each result, so the next silent sign-in adds a
                // fresh one. The cast requires activity to be a FragmentActivity.
                frg.removeFragment(activity as FragmentActivity, TAG)
            }
        }

        // 既存のフラグメントがあればそのままログインし、なければフラグメントを追加する
        if (foundFrg != null) {
            // An already attached fragment can launch the intent at once. A new one is handed to
            // `addFragment` instead of calling `login` here.
            frg.mOnSnsLogin?.login()
        } else {
            frg.addFragment(activity as FragmentActivity, TAG)
        }
    }


    /**
     * Googleアカウントにサイレントサインインしようとします。
     * 失敗した場合は、通常のサインインを行います。
     * サインインの結果は、コールバックを介して返されます。
     */
    private fun silentSignIn(activity: Activity, silent: Boolean) {
        // Runs asynchronously, so `login` returns before this listener fires.
        val task: Task<GoogleSignInAccount> = mGoogleSignInClient.silentSignIn()

        task.addOnCompleteListener { resultTask ->
            if (resultTask.isSuccessful) { // successfully
                mGoogleSignInAccount = resultTask.result
                mOnLoginListener?.onLogin(true)
            } else {  // failed
                // Falls back to the same interactive path `login` uses, keeping the caller's
                // `silent` choice of result route.
                signIn(activity, silent)
            }
        }
    }

    //-------------------------------------------------------------------------
    /**
     * アクセストークンを取得し、リスナーに渡します。
     * アカウント情報が取得できない場合は、空の文字列を渡します。
     */
    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        var accessToken: String? = null

        mGoogleSignInAccount?.let {
            // An expired account yields "", and a null `idToken` also ends as "" through the elvis
            // below. With no account at all, `accessToken` stays null and the listener also gets
            // "".
            accessToken = if (it.isExpired) "" else it.idToken
        }
        listener.onGetAccessToken(accessToken ?: "")
    }

    /**
     * アカウント情報（アクセストークンは除く）を取得します。
     */
    fun getProfile(listener: OnGetProfileListener) {
        // Always returns a profile object, which is all empty strings when no account is stored.
        val profile = GoogleProfile()
        mGoogleSignInAccount?.let {
            profile.id = it.id ?: ""
            profile.displayName = it.displayName ?: ""
            profile.photoURL = it.photoUrl?.toString() ?: ""
        }
        listener.onGetProfile(profile)
    }


    //-------------------------------------------------------------------------
    /**
     * Google SDKの初期化
     *
     * すべてのAPI呼び出しを行う前に、このメソッドを呼び出す必要があります。
     */
    @Keep
    fun initialize(context: Context, serverClientId: String, code: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. server client id : " + serverClientId)

        // These are companion fields, so a second `initialize` with another `code` changes the
        // request code matched by every instance.
        GOOGLE_SERVER_CLIENT_ID = serverClientId
        REQUEST_CODE = code
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .build()
        // Replaces any earlier client, so options from a previous `initialize` no longer apply.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
        listener.onInitialize(true)
    }

    //-------------------------------------------------------------------------
    /**
     * ログイン状態チェック（サイレント認証を使用）
     *
     * 必要に応じて、サイレント認証で認証を行います。
     */
    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        val task: Task<GoogleSignInAccount> = mGoogleSignInClient.silentSignIn()

        task.addOnCompleteListener { resultTask ->
            val isSuccess = resultTask.isSuccessful
            if (isSuccess) {
                // On failure the stored account is left as it was rather than cleared, so a stale
                // account can still serve `getAccessToken`.
                mGoogleSignInAccount = resultTask.result
            }

            listener.onIsLogin(isSuccess)
        }
    }


    //-------------------------------------------------------------------------
    /**
     * Googleアカウントを使用したサインイン
     *
     * 未認証の場合、サインイン処理を行います。
     * また、すでにGoogleアカウントでサインインしている場合は、サイレントサインインになります。
     */
    @Keep
    fun login(activity: Activity, listener: OnLoginListener, silent: Boolean = false) {
        // Check for existing Google Sign In accounts.
        // サインイン済みかどうかを確認
        val account = GoogleSignIn.getLastSignedInAccount(activity)

        // Must be stored before either branch, because the result may arrive later through
        // `onActivityResult`.
        mOnLoginListener = listener

        if (account != null) {
            silentSignIn(activity, silent)
            // Logged right after starting the asynchronous silent sign-in, so this token comes
            // from the cached account, not from the new result.
            Log.d(TAG, "Already Logged-In: token= " + account.idToken)
        } else {
            signIn(activity, silent)
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Googleアカウントのログアウト
     */
    @Keep
    fun logout(listener: OnLogoutListener) {
        // Cleared before the sign-out completes, so a failed sign-out still leaves this object
        // without an account.
        mGoogleSignInAccount = null
        mGoogleSignInClient.signOut()
            .addOnCompleteListener { resultTask ->
                Log.d(TAG, "signOut:isSuccess=" + resultTask.isSuccessful)
                listener.onLogout(resultTask.isSuccessful)
            }
    }

    //-------------------------------------------------------------------------
    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are left for other handlers and never reach the login
        // listener.
        if (requestCode != REQUEST_CODE) {
            return
        }

        // GoogleSignIn
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // Signed in successfully
            val account = task.getResult(ApiException::class.java)
            mGoogleSignInAccount = account
            mOnLoginListener?.onLogin(true)
        } catch (e: ApiException) {
            // The status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            e.printStackTrace()
            // Both failure branches report `false`, so the listener cannot tell an API error code
            // from any other exception.
            mOnLoginListener?.onLogin(false)
        } catch (e: Exception) {
            e.printStackTrace()
            mOnLoginListener?.onLogin(false)
        }
    }

    @Keep
    companion object {
        private val TAG = "CupGoogleClient"
        private var GOOGLE_SERVER_CLIENT_ID: String? = null
        /**
         * 9913 is only the default. `initialize` overwrites it with the caller's `code`.
         */
        var REQUEST_CODE = 9913
    }
}
