// Stand-in for the older GCM client library's GCMRegistrar: it registers through the GCM
// stand-in and hands the id to the app as the REGISTRATION broadcast, as GCM does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        reply.setPackage(context.getPackageName());
        reply.addCategory(context.getPackageName());
        reply.putExtra("registration_id", GoogleCloudMessaging.getInstance(context).register(senderIds));
        context.sendBroadcast(reply);
    }
}
