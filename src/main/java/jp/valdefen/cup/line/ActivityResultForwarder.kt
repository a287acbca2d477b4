/*
 * Passes the login fragment's activity result to LineClient so the waiting login listener gets its
 * outcome, then removes that fragment from the activity that started the login.
 */
package jp.valdefen.cup.line

import android.content.Intent

import androidx.fragment.app.FragmentActivity

import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.SnsLoginFragment

import kotlin.jvm.internal.Ref

/**
 * フラグメントのアクティビティリザルトを LineClient に転送し、フラグメントを破棄するクラス.
 */
class ActivityResultForwarder internal constructor(
    private val lineClient: LineClient, private val fragmentRef: Ref.ObjectRef<SnsLoginFragment>,
    private val loginTask: LineClient.LoginTask) : OnActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // LINE のアクティビティリザルト
        lineClient.onActivityResult(requestCode, resultCode, data)
        // The shared reference holds the fragment that LoginTask found or created, so the fragment
        // removed here is the one that task set up.
        val loginFragment = fragmentRef.element

        // フラグメント破棄
        loginFragment.removeFragment(loginTask.activity as FragmentActivity, "CupLineClient")
    }
}
