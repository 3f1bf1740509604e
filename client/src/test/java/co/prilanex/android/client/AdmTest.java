/*
 * Checks the ADM push path. Creating a client starts the ADM handler service once, and the id it
 * registers reaches the web UI's home URL. A second client starts nothing. A RECEIVE broadcast
 * leads, through the same handler service, to a posted notification.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs on an Amazon device: the ADM stand-in is on the classpath. */
public class AdmTest extends GameTestBase {
    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the ADM handler service that ADM's receiver asked Android to start. */
    void runHandler() {
        // getNextStartedService takes the oldest recorded start off the queue, so each call uses
        // up one start.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AdmMessageHandler.class.getName(), started.getComponent().getClassName());
        // Passes flags 0 and start id 1, so onStartCommand handles the intent the receiver sent.
        // idle then runs what it posted.
        Robolectric.buildService(AdmMessageHandler.class, started).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void admRegistersAndShowsMessages() {
        newClient(game, false, false);
        runHandler();
        // Only one service start follows client creation.
        assertNull(shadowOf(app()).getNextStartedService());
        client.findGame();
        idle();
        openWebUi();
        assertTrue(lastUrl(), lastUrl().contains("&device[adm_reg_id]=adm:co.prilanex.android.client&"));

        newClient(game, false, false);
        // A second client in the same app does not register again, so no service is started.
        assertNull(shadowOf(app()).getNextStartedService());

        app().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("title", "Your turn")
                .putExtra("message", "Jo is waiting").putExtra("notification_id", "n1").putExtra("push_token", "t1"));
        // The receiver runs on the paused main looper, so idle is needed before the handler's
        // start can be read.
        idle();
        runHandler();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your turn", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }
}
