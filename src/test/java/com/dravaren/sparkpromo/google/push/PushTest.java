/*
 * Exercises the push client and its message service under Robolectric. Push runs registration as
 * an AsyncTask whose executor is swapped for a paused one. Requests therefore queue until
 * runBackgroundWork drains them and idles the main looper to deliver their results. ShadowPush
 * replaces the call that hands an id to the engine and records every id passed. Messages are fed
 * straight to a fresh GCMIntentService, and the notification it posts is read back by its fixed
 * id, including where a tap on it is routed.
 */
package com.dravaren.sparkpromo.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.dravaren.sparkpromo.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowPush.class)
public class PushTest {

    /** Records the registration ids Push hands to the engine. */
    @Implements(Push.class)
    public static class ShadowPush {
        /**
         * Static, so it outlives each test instance; setUp clears it before every test.
         */
        static final List<String> ids = new ArrayList<>();

        @Implementation
        public void setRegistrationId(String registrationId) { ids.add(registrationId); }
    }

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** A 1x1 PNG, the icon a message links to. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    private PausedExecutorService background;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPush.ids.clear();
        background = new PausedExecutorService();
        // From here on, any AsyncTask queues on the paused executor instead of running, so a test
        // can see what was queued, or that nothing was, before the work runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreAvailability() {
        // The availability a test sets would otherwise carry into the next test; SUCCESS is the
        // state the other tests expect.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runBackgroundWork() {
        // Runs the queued background halves first; the idle then delivers the results they posted
        // to the main thread.
        background.runAll();
        idle();
    }

    private GCMIntentService service() {
        return Robolectric.buildService(GCMIntentService.class).create().get();
    }

    private Notification postedNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted under this id, which the no-recipient case relies on.
        return shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    @Test
    public void registrationIdComesBackToTheEngine() {
        Push push = new Push(activity, null);
        push.requestRegistrationId("1234567890");
        push.requestRegistrationId("1234567890"); // one request at a time
        runBackgroundWork();
        // Two requests were made before the work ran but only one id arrived, so the second
        // request, made while the first was pending, queued nothing.
        assertEquals(1, ShadowPush.ids.size());
        assertTrue(ShadowPush.ids.get(0).startsWith("APA91b"));

        // A later request, made after the first finished, hands over the same id again.
        push.requestRegistrationId("1234567890");
        runBackgroundWork();
        assertEquals(ShadowPush.ids.get(0), ShadowPush.ids.get(1));
    }

    @Test
    public void failedRegistrationGivesAnEmptyId() {
        // An empty sender id fails registration, and the engine still gets a call, with an empty
        // string.
        new Push(activity, null).requestRegistrationId("");
        runBackgroundWork();
        assertEquals("", ShadowPush.ids.get(0));
    }

    @Test
    public void withoutPlayServicesNothingIsRequestedAndAFixableProblemIsOffered() {
        // INTERNAL_ERROR is not offered as something the user can resolve, so no dialog appears;
        // SERVICE_MISSING is, so a dialog shows.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.INTERNAL_ERROR);
        new Push(activity, null);
        assertNull(ShadowDialog.getLatestDialog());

        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        Push push = new Push(activity, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        push.requestRegistrationId("1234567890");
        // Without services the request queues no background task, so no id reaches the engine.
        assertFalse(background.hasQueuedTasks());
        assertTrue(ShadowPush.ids.isEmpty());
    }

    @Test
    public void messageBecomesANotificationWhoseClickOpensTheLink() throws Exception {
        File icon = File.createTempFile("icon", ".png");
        icon.deleteOnExit();
        // The icon is a real file reached through a file URI, so the large icon can be loaded from
        // it.
        Files.write(icon.toPath(), Base64.decode(PNG, Base64.DEFAULT));
        Intent message = new Intent(RECEIVE).putExtra("recipient", "all").putExtra("title", "Weekend sale")
                .putExtra("msg", "Half price on all ships").putExtra("icon", icon.toURI().toString())
                .putExtra("link", "https://game.example/sale");
        service().onHandleIntent(message);

        Notification notification = postedNotification();
        assertEquals("Weekend sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price on all ships", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.notif_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        PendingIntent click = notification.contentIntent;
        // A tap goes back to GCMIntentService rather than to an activity, so the service checks at
        // that moment whether anything can open the link.
        assertTrue(shadowOf(click).isServiceIntent());
        Intent routed = shadowOf(click).getSavedIntent();
        assertEquals(GCMIntentService.class.getName(), routed.getComponent().getClassName());

        GCMIntentService clicked = service();
        clicked.onHandleIntent(routed); // no app can open the link yet
        assertNull(shadowOf(clicked).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity starts match only filters with the default category, so the browser's
        // filter needs it to be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Once an https viewer exists, handling the same routed intent starts it with the
        // message's link.
        clicked.onHandleIntent(routed);
        Intent opened = shadowOf(clicked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://game.example/sale"), opened.getData());
    }

    @Test
    public void messageWithoutTitleOrLinkIsNamedAfterTheAppAndOpensIt() {
        service().onHandleIntent(new Intent(RECEIVE).putExtra("recipient", "all").putExtra("msg", "New episode"));

        Notification notification = postedNotification();
        // Without a title the app's name is used, without an icon there is no large icon, and
        // without a link the tap opens the app's launch activity directly.
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.getLargeIcon());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void serverNoticesAreShownAndMessagesWithoutRecipientDropped() {
        // A message with no recipient extra posts nothing.
        service().onHandleIntent(new Intent(RECEIVE).putExtra("msg", "For nobody"));
        assertNull(postedNotification());

        // A server notice of type deleted_messages needs no recipient and still produces a
        // notification.
        service().onHandleIntent(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        String text = postedNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Deleted messages on server: "));
    }
}
