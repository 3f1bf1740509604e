/*
 * Tests the push side of the client. It covers GCM registration and when it repeats, and the GCM
 * receiver's handling of registration ids and messages. It also checks the notifications
 * NotificationSender builds, and what a tap on one does when a client is running, when the game is
 * launched fresh, and with a cash extension installed. A prilanex-game1 link is shown to trigger
 * findGame. Registration state lives in the PrilaNexMatchInProgressPrefs preferences, which the
 * tests read and edit directly to age or change it.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends GameTestBase {
    /**
     * The id the registration service stores here, which the home URL must carry as
     * device[gcm_reg_id].
     */
    static final String GCM_ID = "gcm:co.prilanex.android.client:YOUR_GCM_SENDER_ID";

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        return app().getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE);
    }

    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the registration service the client asked Android to start, if any. */
    boolean runRegistrationService() {
        // Returns false when no service start is queued; a start of any other service fails the
        // test.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            return false;
        }
        assertEquals(GcmRegistrationService.class.getName(), started.getComponent().getClassName());
        // Only create() is run, and with the idle after it that is enough for the id and version
        // code to be stored.
        Robolectric.buildService(GcmRegistrationService.class, started).create();
        idle();
        return true;
    }

    String homeUrl() {
        client.findGame();
        idle();
        openWebUi();
        return lastUrl();
    }

    @Test
    public void gcmRegistersOnceAWeekAndVersion() {
        newClient(game, false, false);
        assertTrue(runRegistrationService());
        assertEquals(GCM_ID, prefs().getString("GcmRegId", ""));
        assertEquals(130, prefs().getInt("GcmRegVersionCode", 0));
        assertTrue(homeUrl().contains("&device[gcm_reg_id]=" + GCM_ID + "&"));

        newClient(game, false, false);
        // A second client within the week, on the same version code, starts no registration.
        assertTrue(!runRegistrationService());
        assertTrue(homeUrl().contains("&device[gcm_reg_id]=" + GCM_ID + "&"));

        // A timestamp 8 × 24 × 3600 × 1000 = 691,200,000 ms old, eight days, makes the next client
        // register again.
        prefs().edit().putLong("GcmRegTimeStamp", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        newClient(game, false, false);
        assertTrue(runRegistrationService());
        // A stored version code of 129 instead of the 130 saved earlier also makes the next client
        // register.
        prefs().edit().putInt("GcmRegVersionCode", 129).commit();
        newClient(game, false, false);
        assertTrue(runRegistrationService());
    }

    @Test
    public void gcmReceiverPassesOnIdsAndShowsMessages() {
        newClient(game, false, false);
        // Clears the start caused by creating the client, so it cannot be mistaken for one from
        // the broadcasts.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r1"));
        idle();
        assertEquals("r1", prefs().getString("GcmRegId", ""));
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "AUTHENTICATION_FAILED"));
        idle();
        idle();
        // After the error broadcast the stored id is GCM_ID again, not r1.
        assertEquals(GCM_ID, prefs().getString("GcmRegId", ""));

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Your turn")
                .putExtra("message", "Jo is waiting").putExtra("match_id", "m1").putExtra("notification_id", "n1")
                .putExtra("push_token", "t1");
        app().sendOrderedBroadcast(new Intent(message).putExtra("message_type", "send_error"), null);
        idle();
        app().sendOrderedBroadcast(new Intent(message).putExtra("message_type", "deleted_messages"), null);
        idle();
        // Messages of type send_error or deleted_messages post no notification; the plain message
        // below does.
        assertEquals(0, shadowOf(notifications()).size());
        app().sendOrderedBroadcast(message, null);
        idle();
        assertEquals("Jo is waiting", shadowOf(notifications().getActiveNotifications()[0].getNotification()).getContentText());
    }

    @Test
    public void notificationCarriesTheIdsToTheReceiver() {
        // The tap intent targets NotificationReceiver, with the match, notification and push ids
        // as extras.
        NotificationSender.sendNotification(app(), "Your turn", "Jo is waiting", "m1", "n1", "t1");
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Your turn", shadowOf(notification).getContentTitle());
        assertEquals("Jo is waiting", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1 n1 t1", tap.getStringExtra("MatchId") + " " + tap.getStringExtra("NotificationId") + " "
                + tap.getStringExtra("PushToken"));
        NotificationSender.sendNotification(app(), "Your move", "Al is waiting", "m2", "n2", "t2");
        // The second send is read back under id 0 as well, and its tap carries the new ids.
        tap = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("m2 n2 t2", tap.getStringExtra("MatchId") + " " + tap.getStringExtra("NotificationId") + " "
                + tap.getStringExtra("PushToken"));

        notifications().cancelAll();
        NotificationSender.sendNotification(app(), "", null, "m1", "n1", "t1");
        NotificationSender.sendNotification(app(), "Your turn", "", "", null, "t1");
        NotificationSender.sendNotification(app(), "Your turn", "", "m1", "", "");
        // Nothing is posted when the title is empty and the message null, when the match id is
        // empty and the notification id null, or when the notification and push ids are empty.
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** A tap on a notification, and the activity started last. */
    Intent tap() throws Exception {
        NotificationSender.sendNotification(app(), "Your turn", "Jo is waiting", "m1", "n1", "t1");
        PendingIntent tap = shadowOf(notifications()).getNotification(0).contentIntent;
        Intent broadcast = shadowOf(tap).getSavedIntent();
        // Delivers the tap's broadcast straight to a new NotificationReceiver rather than firing
        // the pending intent.
        new NotificationReceiver().onReceive(app(), broadcast);
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void openingANotificationShowsItInTheGame() throws Exception {
        newClient(game, false, false);
        // With a client alive, the tap opens the web UI with action 9 and brings the game's
        // activity forward with REORDER_TO_FRONT.
        openWebUi(tap());
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(game.getClass().getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(9, webUi.getIntent().getIntExtra("Action", 0));
        assertTrue(lastUrl(), lastUrl().contains("&notification_id=n1&push_token=t1"));
        browser.load();
        assertTrue(browser.page, browser.page.contains("Lobby"));

        setUpGame();
        installLauncher();
        // After setUpGame the tap starts the launcher activity installed here, with launch mode 1
        // and the three ids as extras.
        Intent launch = tap();
        assertEquals(1, launch.getIntExtra("PrilaNexLaunchMode", 0));
        assertEquals("m1 n1 t1", launch.getStringExtra("MatchId") + " " + launch.getStringExtra("NotificationId") + " "
                + launch.getStringExtra("PushToken"));
        game = Robolectric.buildActivity(Activity.class, launch).setup().get();
        newClient(game, false, false);
        // A game launched with that intent opens the notification page as soon as its client is
        // built, without findGame.
        openWebUi();
        assertEquals(9, webUi.getIntent().getIntExtra("Action", 0));
        assertTrue(lastUrl(), lastUrl().contains("&notification_id=n1&push_token=t1"));

        installCashExtension();
        game = Robolectric.buildActivity(Activity.class, launch).setup().get();
        newClient(game, true, false);
        Intent handOver = shadowOf(game).getNextStartedActivity();
        // With the cash extension installed and noCash set, the new client hands the launch over
        // with the same mode and ids.
        assertEquals(1, handOver.getIntExtra("PrilaNexLaunchMode", 0));
        assertEquals("n1", handOver.getStringExtra("NotificationId"));
    }

    @Test
    public void aPrilanexLinkFindsAGame() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("prilanex-game1://play"))
                .putExtra("com.android.browser.application_id", "com.android.chrome");
        game = Robolectric.buildActivity(Activity.class, link).setup().get();
        newClient(game, false, false);
        // A link from a browser makes the new client call findGame by itself, and exactly one web
        // UI start is queued.
        assertEquals(1, shadowOf(game).getNextStartedActivityForResult().intent.getIntExtra("Action", 0));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
