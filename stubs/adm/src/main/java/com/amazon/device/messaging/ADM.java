// Stand-in for Amazon Device Messaging, which Amazon devices carry and no registry serves. It keeps
// the registration id in the app's preferences and delivers it to the app's handler through the
// REGISTRATION broadcast, as ADM does. It talks to no server.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM {
    static final String PREFS = "com.amazon.device.messaging";

    private final Context _context;

    public ADM(Context context) {
        _context = context;
    }

    public String getRegistrationId() {
        return _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("RegistrationId", null);
    }

    public void startRegister() {
        String id = "adm:" + _context.getPackageName();
        _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("RegistrationId", id).apply();
        Intent reply = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        reply.setPackage(_context.getPackageName());
        reply.addCategory(_context.getPackageName());
        reply.putExtra("registration_id", id);
        _context.sendBroadcast(reply);
    }
}
