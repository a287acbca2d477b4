/*
 * Activity built on the Unity player that sets up launch state and relays intents and results. On
 * create it quits any existing player, checks required resources and passes the launch intent to
 * StartParameter. Each new intent is fed to StartParameter the same way, the billing helper is
 * reset by reflection, and a message carrying sender and id extras is handed to Firebase's
 * forwarding service. Callers register result listeners by key, and every activity result goes to
 * all of them.
 */
package jp.valdefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class StartActivity extends UnityPlayerActivity {

    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";

    private static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String FIREBASE_MESSAGE_FORWARDING_SERVICE = "com.google.firebase.messaging.MessageForwardingService";

    /**
     * Keyed so a caller can replace or remove its own listener; each listener gets every result,
     * whatever its request code.
     */
    private HashMap<String, OnActivityResultListener> onActivityResultListenerMap = new HashMap<>();

    /**
     * Calls a no-argument static method on the billing helper by name, so the class need not be
     * linked at build time; a missing class or method, or an exception inside it, only prints a
     * stack trace.
     */
    void callStaticOfBillingHelper(String methodName) {
        try {
            Class<?> clazz = Class.forName("jp.valdefen.libs.billing.BillingHelper");
            Method method = clazz.getMethod(methodName);
            method.invoke(null);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // HashMap values have no defined order, so listeners must not rely on running before or
        // after each other.
        for(OnActivityResultListener onActivityResultListener : onActivityResultListenerMap.values()) {
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mUnityPlayer is inherited; quitting and clearing it first means super.onCreate starts
        // with no player.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        // check resources when creating
        AppResource.checkResource(this);

        StartParameter.getInstance().initialize(this);
        StartParameter.getInstance().setIntent(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        // Billing helper teardown runs before the superclass destroys the activity.
        callStaticOfBillingHelper("destroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Class<?> firebaseCls = null;
        super.onNewIntent(intent);

        // Replacing the stored intent first makes getIntent on the next lines return this new
        // intent, not the launch one.
        setIntent(intent);
        StartParameter.getInstance().initialize(this);
        StartParameter.getInstance().setIntent(this, getIntent());

        this.callStaticOfBillingHelper("resetRunning");

        Bundle extraBundle = intent.getExtras();
        try {
            // Looked up by name; if absent the class stays null and forwarding is skipped.
            firebaseCls = Class.forName(FIREBASE_MESSAGE_FORWARDING_SERVICE);
        }
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Hands a message delivered with this intent on to Firebase's MessageForwardingService.
        if (extraBundle != null && firebaseCls != null) {
            String from = extraBundle.getString(EXTRA_FROM);
            String messageId = extraBundle.getString(EXTRA_MESSAGE_ID_KEY);
            if (messageId == null) {
                // Falls back to the plain message_id key when google.message_id is absent.
                messageId = extraBundle.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }

            if (from != null && messageId != null) {
                try {
                    // Copies extras and data into an intent with the RECEIVE action and passes it
                    // to the static enqueueWork(Context, Intent); any failure is printed and
                    // ignored.
                    Intent i = new Intent();
                    i.setAction(ACTION_REMOTE_INTENT);
                    i.putExtras(intent.getExtras());
                    i.setData(intent.getData());
                    Method method = firebaseCls.getMethod("enqueueWork", Context.class, Intent.class);
                    method.setAccessible(true);
                    method.invoke(null, this,i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
           }
        }
    }

    public void removeOnActivityResultListener(String key) {
        // A null key is ignored rather than passed to the map.
        if (key != null) {
            onActivityResultListenerMap.remove(key);
        }
    }

    public void setOnActivityResultListener(String key, OnActivityResultListener onActivityResultListener) {
        // Null key or listener is ignored; reusing a key replaces the earlier listener.
        if (key != null && onActivityResultListener != null) {
            onActivityResultListenerMap.put(key, onActivityResultListener);
        }
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
