// Stand-in for Google Cloud Messaging (Google Play services), which no registry serves: it hands
// out a registration id made from the app's package and the sender ids and reads the type of a
// pushed message, so that the client's GCM code runs. It talks to no server.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        return "gcm:" + _context.getPackageName() + ":" + String.join(",", senderIds);
    }

    /**
     * The message_type extra of a pushed message; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
