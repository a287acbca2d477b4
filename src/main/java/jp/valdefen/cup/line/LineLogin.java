package jp.valdefen.cup.line;

import android.content.Intent;

import f5.y_2;

import jp.valdefen.cup.core.OnSnsLogin;
import jp.valdefen.cup.core.SnsLoginFragment;

public final class LineLogin implements OnSnsLogin {
    public final y_2<SnsLoginFragment> fragment;
    public final Intent intent;

    public LineLogin(y_2<SnsLoginFragment> fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void login() {
        // LineClient's request code lets result listeners tell this login's result from other
        // activity results.
        this.fragment.a.startActivityForResult(this.intent, LineClient.Companion.getREQUEST_CODE());
    }
}
