/*
 * Wraps Google Identity One Tap sign-in so that callers get login, token, profile and logout
 * results through listener callbacks. initialize must run first, because it stores the server
 * client id and request code in the companion and creates the SignInClient that every other method
 * uses. login records the listener, then signIn launches the One Tap intent either from the
 * activity itself or through a SnsLoginFragment that routes the result back into onActivityResult.
 * onActivityResult stores the returned SignInCredential, which getAccessToken, getProfile and
 * isLogin read and logout clears.
 */
package jp.valdefen.cup.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnSuccessListener
import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment
import org.json.JSONObject

@Keep
class GoogleOneTapClient {

    @Keep
    companion object {
        private const val TAG = "CupGoogleOneTapClient"
        /**
         * Lives in the companion, so it is shared by every instance, and initialize overwrites it.
         * onActivityResult ignores any result whose code differs from it.
         */
        var REQUEST_CODE = 9914
        /**
         * Reading this lateinit property before initialize has set it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var GOOGLE_SERVER_CLIENT_ID: String
    }

    private lateinit var mOneTapClient: SignInClient
    /**
     * Set by login. It receives onLogin(false) from any failing step of the flow and onLogin(true)
     * only from onActivityResult.
     */
    private var mOnLoginListener: OnLoginListener? = null
    /**
     * Null until onActivityResult succeeds, and null again after logout.
     */
    private var mSignInCredential: SignInCredential? = null

    private fun beginOneTapSignInWithOnSuccessListener(listener: OnSuccessListener<BeginSignInResult>) {
        // Asks for a Google ID token for the stored server client id from any account on the
        // device, since filtering by authorized accounts is off. Auto-select is on, so the account
        // chooser can be skipped.
        val signInRequest: BeginSignInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()
        mOneTapClient.beginSignIn(signInRequest)
            .addOnSuccessListener(listener)
            .addOnFailureListener { e ->
                e.printStackTrace()
                // A failed beginSignIn ends the login here, and the success listener is never
                // called.
                mOnLoginListener?.onLogin(false)
            }
    }

    // Reads the "exp" claim from the ID token's JWT payload; the token counts as expired 300 seconds early.
    private fun isTokenExpired(): Boolean {
        val idToken = mSignInCredential?.googleIdToken
        idToken?.let {
            val arrToken = it.split(".")
            arrToken.getOrNull(1)?.let { base64Payload ->
                try {
                    // Maps the base64url characters '_' and '-' back to '/' and '+' so that
                    // Base64.DEFAULT can decode the JWT payload segment.
                    val payload = String(Base64.decode(base64Payload.replace("_", "/").replace("-", "+"), Base64.DEFAULT), Charsets.UTF_8)
                    val exp = JSONObject(payload).getInt("exp")
                    // For example, with exp = 1000 and a current time of 701 s, 700 < 701 gives
                    // true, so the token already counts as expired.
                    return (exp - 300) < (System.currentTimeMillis() / 1000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // A null credential, a token with no second segment, or a decode or JSON failure
        // (including a missing "exp") all count as expired.
        return true
    }

    private fun signIn(activity: Activity, isNeedUi: Boolean) {
        if (isNeedUi) {
            val frgTag = "CupGoogleOneTapClient"

            // If the fragment lookup throws, the login is reported as failed and nothing is
            // launched.
            val snsLoginFragment = try {
                SnsLoginFragment.findFragment(activity, frgTag)
            } catch (e: Exception) {
                mOnLoginListener?.onLogin(false)
                e.printStackTrace()
                return
            }
            val isExistFragment = snsLoginFragment != null
            val frg = snsLoginFragment ?: SnsLoginFragment()

            frg.mOnSnsLogin = object : OnSnsLogin {
                override fun login() {
                    beginOneTapSignInWithOnSuccessListener { result ->
                        try {
                            // Launches from the fragment, so the result returns through the
                            // fragment's mOnActivityResultListener.
                            frg.startIntentSenderForResult(
                                result.pendingIntent.intentSender, REQUEST_CODE,
                                null, 0, 0, 0, null
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                            mOnLoginListener?.onLogin(false)
                        }
                    }
                }
            }

            frg.mOnActivityResultListener = object : OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@GoogleOneTapClient.onActivityResult(requestCode, resultCode, data)
                    // The fragment is removed after every result, including results with another
                    // request code.
                    frg.removeFragment(activity as FragmentActivity, frgTag)
                }
            }

            // An existing fragment gets the sign-in started directly. A new one is only added
            // here, which leaves the call to mOnSnsLogin to the fragment.
            if (isExistFragment) {
                frg.mOnSnsLogin?.login()
            } else {
                frg.addFragment(activity as FragmentActivity, frgTag)
            }
        } else {
            // Without the UI fragment, the host activity must forward its activity result to
            // onActivityResult itself.
            beginOneTapSignInWithOnSuccessListener { result ->
                activity.startIntentSenderForResult(
                    result.pendingIntent.intentSender, REQUEST_CODE,
                    null, 0, 0, 0
                )
            }
        }

    }

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        // Callers get an empty string whenever the token is absent or expired.
        val accessToken = if (isTokenExpired()) {
            ""
        } else {
            // This branch runs only when isTokenExpired() returned false, which requires a
            // non-null credential and googleIdToken.
            mSignInCredential?.googleIdToken!!
        }
        listener.onGetAccessToken(accessToken)
    }

    fun getProfile(listener: GoogleClient.OnGetProfileListener) {
        val profile = GoogleClient.GoogleProfile()
        mSignInCredential?.apply {
            // Each field falls back to an empty string when there is no credential or the value is
            // null.
            profile.id = id ?: ""
            profile.displayName = displayName ?: ""
            profile.photoURL = profilePictureUri?.toString() ?: ""
        }
        listener.onGetProfile(profile)
    }

    @Keep
    fun initialize(context: Context, serverClientId: String, requestCode: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. server client id : $serverClientId")
        GOOGLE_SERVER_CLIENT_ID = serverClientId
        REQUEST_CODE = requestCode
        mOneTapClient = Identity.getSignInClient(context)
        listener.onInitialize(true)
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        listener.onIsLogin(!isTokenExpired())
    }

    @Keep
    fun login(activity: Activity, listener: OnLoginListener, isNeedUi: Boolean = false) {
        mOnLoginListener = listener
        signIn(activity, isNeedUi)
    }

    @Keep
    fun logout(listener: OnLogoutListener) {
        mSignInCredential = null
        // The sign-out task is not awaited, so the listener reports true at once.
        mOneTapClient.signOut()
        listener.onLogout(true)
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code return without calling the login listener.
        if (requestCode != REQUEST_CODE) return

        try {
            // Throws ApiException when the intent carries no usable credential, for example when
            // the user closed the dialog.
            mSignInCredential = mOneTapClient.getSignInCredentialFromIntent(data)
            Log.d(TAG, "Got ID token.")
            mOnLoginListener?.onLogin(true)
            return
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            e.printStackTrace()
            mOnLoginListener?.onLogin(false)
        }

    }

}
