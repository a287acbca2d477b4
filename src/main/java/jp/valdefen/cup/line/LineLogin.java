/*
 * Login callback that launches the stored intent from the fragment held in the Ref, using
 * LineClient's request code, so the result arrives at that fragment's onActivityResult; the Ref is
 * read at login time.
 */
package jp.valdefen.cup.line;

import android.content.Intent;

import kotlin.jvm.internal.Ref;

import jp.valdefen.cup.core.OnSnsLogin;
import jp.valdefen.cup.core.SnsLoginFragment;

public final class LineLogin implements OnSnsLogin {
    public final Ref.ObjectRef<SnsLoginFragment> fragment;
    public final Intent intent;

    public LineLogin(Ref.ObjectRef<SnsLoginFragment> fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void login() {
        this.fragment.element.startActivityForResult(this.intent, LineClient.Companion.getREQUEST_CODE());
    }
}
