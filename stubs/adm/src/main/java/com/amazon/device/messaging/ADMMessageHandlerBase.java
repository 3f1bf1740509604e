// Stand-in for ADM's handler service base: a started intent is a registration reply or a message,
// and goes to the matching callback.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    public ADMMessageHandlerBase(String name) {
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
            onRegistered(intent.getStringExtra("registration_id"));
        } else {
            onMessage(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
