/*
 * Stand-in for Firebase's MessageForwardingService (not served by any registry here): enqueueWork
 * hands the intent on by starting this service with it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, MessageForwardingService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
