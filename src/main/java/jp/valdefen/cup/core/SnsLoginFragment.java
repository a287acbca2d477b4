/*
 * Fragment that carries two callbacks for a login flow: an OnSnsLogin run when the fragment
 * attaches, and an OnActivityResultListener that receives results delivered to it. A caller sets
 * the login callback, then adds the fragment under a tag; attaching triggers login, whose started
 * activity reports back through onActivityResult. Companion.findFragment finds an added instance
 * by tag and checks its type, and removeFragment takes it out again.
 */
package jp.valdefen.cup.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class SnsLoginFragment extends Fragment {
    private static final String TAG = "SnsLoginFragment";
    /**
     * Holder for findFragment; the static findFragment below delegates to it.
     */
    public static final Companion Companion = new Companion();
    private OnActivityResultListener mOnActivityResultListener;
    private OnSnsLogin mOnSnsLogin;

    /**
     * commit schedules the transaction, so onAttach, and with it login, runs later rather than
     * inside this call.
     */
    public final void addFragment(FragmentActivity activity, String fragmentTAG) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(this, fragmentTAG);
        transaction.commit();
    }

    public static SnsLoginFragment findFragment(Activity _activity, String FragmentTAG) throws Exception {
        return Companion.findFragment(_activity, FragmentTAG);
    }

    public final OnActivityResultListener getMOnActivityResultListener() {
        return this.mOnActivityResultListener;
    }

    public final OnSnsLogin getMOnSnsLogin() {
        return this.mOnSnsLogin;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no listener the result is only logged.
        if (this.mOnActivityResultListener != null) {
            this.mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }

        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // Login runs only if the callback was set before attaching; setting it later does not
        // trigger login.
        if (this.mOnSnsLogin != null) {
            this.mOnSnsLogin.login();
        }
    }

    /**
     * Looks the tagged fragment up in the activity's manager but removes it through this
     * fragment's own manager; if either is null nothing happens.
     */
    public final void removeFragment(FragmentActivity activity, String fragmentTAG) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentTAG);
        if (fragment != null) {
            FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }

    }

    public final void setMOnActivityResultListener(OnActivityResultListener listener) {
        this.mOnActivityResultListener = listener;
    }

    public final void setMOnSnsLogin(OnSnsLogin onSnsLogin) {
        this.mOnSnsLogin = onSnsLogin;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns null when no fragment has the tag, and throws when the activity lacks a support
         * fragment manager or the tagged fragment has another type.
         */
        public final SnsLoginFragment findFragment(Activity _activity, String FragmentTAG) throws Exception {
            if (_activity instanceof FragmentActivity) {
                FragmentManager supportFragmentManager = ((FragmentActivity) _activity).getSupportFragmentManager();
                Fragment fragment = supportFragmentManager.findFragmentByTag(FragmentTAG);
                if (fragment == null) {
                    return null;
                } else if (fragment instanceof SnsLoginFragment) {
                    return (SnsLoginFragment) fragment;
                } else {
                    throw new Exception("The fragment is not a instance of SnsLoginFragment.");
                }
            } else {
                throw new Exception("_activity is not a instance of FragmentActivity");
            }
        }
    }
}
