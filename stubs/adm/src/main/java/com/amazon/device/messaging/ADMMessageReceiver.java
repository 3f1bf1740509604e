// Stand-in for ADM's receiver: it passes each ADM broadcast on to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> _handler;

    public ADMMessageReceiver(Class<?> handler) {
        _handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, _handler));
    }
}
