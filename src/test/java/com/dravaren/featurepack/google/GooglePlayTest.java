/*
 * Tests GooglePlay's work with the games client. It covers connecting and signing out, sending
 * achievement progress and scores, the request queue kept in shared preferences, the achievement
 * queries, starting the achievements and leaderboards screens, and the handling of connection
 * errors. The shadow records the three connection callbacks as strings. Reports made while not
 * connected go into the stored queue and are sent on connect, so the queue helper reads that JSON
 * back as id:state pairs. Availability set through GooglePlayServicesUtil drives the error cases
 * and is reset after each test.
 */
package com.dravaren.featurepack.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayTest.ShadowGooglePlay.class)
public class GooglePlayTest {

    /** Records what GooglePlay tells the engine through its natives. */
    @Implements(GooglePlay.class)
    public static class ShadowGooglePlay {
        /**
         * Static and cleared in setUp; entries are "connected", "cancelled", or "failed" followed
         * by the error name.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void notifyServiceConnected() { events.add("connected"); }

        @Implementation
        protected void notifyServiceConnectionCancel() { events.add("cancelled"); }

        @Implementation
        protected void notifyServiceConnectionFailed(String error) { events.add("failed " + error); }
    }

    private Activity activity;
    private Achievement standard;
    private Achievement incremental;

    @Before
    public void setUp() {
        ShadowGooglePlay.events.clear();
        // Each test gets fresh achievements: a standard one and an incremental one with 10 steps,
        // both revealed with no progress; define makes the games client serve them.
        standard = new Achievement("std", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0);
        incremental = new Achievement("inc", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 0, 10);
        Games.Achievements.define(standard, incremental);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreAvailability() {
        // Availability is held globally by the client, so a test that changes it would otherwise
        // affect the tests after it.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls from its own thread (GooglePlay.disconnect awaits the sign-out). */
    private static void onEngineThread(Runnable call) throws InterruptedException {
        // The call runs on its own thread and join waits for it, so the assertions after it run
        // only once the call has returned.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    /**
     * Returns a GooglePlay whose connection has already run through the main looper.
     */
    private GooglePlay connected() {
        GooglePlay googlePlay = new GooglePlay(activity, null);
        googlePlay.connect();
        idle();
        return googlePlay;
    }

    /** The persisted request queue, as "id:state". */
    private List<String> queue() throws Exception {
        // The default, an empty request list, stands for a queue that was never stored.
        String json = activity.getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", Context.MODE_PRIVATE)
                .getString("GOOGLEPLAYGAMES_REQUESTS", "{\"requests\":[]}");
        JSONArray requests = new JSONObject(json).getJSONArray("requests");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++)
            result.add(requests.getJSONObject(i).getString("id") + ":" + requests.getJSONObject(i).getString("state"));
        return result;
    }

    @Test
    public void connectsThePlayerAndSignsOut() throws Exception {
        GooglePlay googlePlay = new GooglePlay(activity, null);
        assertTrue(googlePlay.isServiceAvailable());

        googlePlay.connect();
        assertTrue(googlePlay.isConnecting());
        idle();
        assertTrue(googlePlay.isConnected());
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.events);
        assertEquals("g07734512398", googlePlay.getPlayerID());
        assertEquals("Local Player", googlePlay.getPlayerName());

        onEngineThread(googlePlay::disconnect);
        assertFalse(googlePlay.isConnected());
        // Signing out counts as a cancelled sign-in, and a new instance sees it too, so the flag
        // is stored, not just held in memory.
        assertTrue(googlePlay.wasSignInCancelled());
        assertTrue(new GooglePlay(activity, null).wasSignInCancelled());
    }

    @Test
    public void reportsAchievementsAndScoresWhenConnected() {
        GooglePlay googlePlay = connected();
        // A standard achievement is unlocked by a full 1.0.
        googlePlay.reportAchievementProgress("std", 1.0f);
        googlePlay.reportAchievementProgress("inc", 0.46f);
        googlePlay.submitScore("board", 1200);
        idle();

        assertEquals(Achievement.STATE_UNLOCKED, standard.getState());
        assertEquals(5, incremental.getCurrentSteps()); // 46% of 10 steps, rounded
        assertEquals(Long.valueOf(1200), Games.Leaderboards.getSubmittedScore("board"));
    }

    @Test
    public void standardAchievementBelowCompletionStaysLocked() {
        GooglePlay googlePlay = connected();
        // 0.99 falls short of completion, so the standard achievement stays locked.
        googlePlay.reportAchievementProgress("std", 0.99f);
        googlePlay.reportAchievementProgress("inc", 0.04f); // rounds to no step
        idle();

        assertEquals(Achievement.STATE_REVEALED, standard.getState());
        assertEquals(0, incremental.getCurrentSteps());
    }

    @Test
    public void queuedRequestsSurviveARestartAndAreSentOnConnect() {
        GooglePlay beforeRestart = new GooglePlay(activity, null);
        // Not connected yet, so both reports are queued and the achievement is still only
        // revealed.
        beforeRestart.reportAchievementProgress("std", 1.0f);
        beforeRestart.submitScore("queued-board", 77);
        assertEquals(Achievement.STATE_REVEALED, standard.getState());

        // A second instance connects and sends what the first one queued, since the queue is read
        // from the shared preferences.
        connected();
        assertEquals(Achievement.STATE_UNLOCKED, standard.getState());
        assertEquals(Long.valueOf(77), Games.Leaderboards.getSubmittedScore("queued-board"));
    }

    @Test
    public void requestCutOffWhileSendingIsResentAfterRestart() {
        // The app died after sending, before the answer came: the queue holds the request as Sending.
        String json = "{\"requests\":[{\"id\":\"std\",\"state\":\"Sending\",\"type\":\"achievement\",\"percentage\":1}]}";
        // commit writes synchronously, so the stored queue is in place before connected() builds a
        // new GooglePlay that reads it.
        activity.getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("GOOGLEPLAYGAMES_REQUESTS", json).commit();

        connected();
        // A request found in the Sending state is treated as unanswered and sent again.
        assertEquals(Achievement.STATE_UNLOCKED, standard.getState());
    }

    @Test
    public void lowerProgressIsIgnoredAndHigherReplacesTheQueuedOne() throws Exception {
        GooglePlay googlePlay = new GooglePlay(activity, null);
        googlePlay.reportAchievementProgress("inc", 0.5f);
        googlePlay.reportAchievementProgress("inc", 0.8f);
        googlePlay.reportAchievementProgress("inc", 0.3f);
        // Progress for one achievement is merged into one entry: 0.8 replaced 0.5 and 0.3 was
        // ignored, leaving a single entry still in the Created state.
        assertEquals(Arrays.asList("inc:Created"), queue());

        googlePlay.connect();
        idle();
        // The kept 0.8 of 10 steps is sent as 8 steps.
        assertEquals(8, incremental.getCurrentSteps());
    }

    @Test
    public void sentAndFailedRequestsLeaveTheQueue() throws Exception {
        GooglePlay googlePlay = connected();
        googlePlay.submitScore("board", 10);          // answered by the service
        googlePlay.reportAchievementProgress("unknown", 1.0f); // fails: no such achievement
        googlePlay.reportAchievementProgress("std", 0.5f);     // nothing to send yet
        idle();

        googlePlay.connect(); // already connected: the queue is updated again
        idle();
        // Sent and failed requests are removed, and so is the 0.5 progress on the standard
        // achievement, which had nothing to send.
        assertEquals(new ArrayList<String>(), queue());
    }

    @Test
    public void progressQueriesReadTheLoadedAchievements() {
        Games.Achievements.define(
                new Achievement("inc", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 3, 10),
                new Achievement("done", Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0, 0),
                new Achievement("secret", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN, 0, 0));
        GooglePlay googlePlay = connected();

        // Incremental progress is steps over total, here 3 of 10; an unlocked achievement reads
        // 1.0, and a hidden or unknown one reads 0.
        assertEquals(0.3f, googlePlay.getAchievementProgress("inc"), 1e-6f);
        assertEquals(1.0f, googlePlay.getAchievementProgress("done"), 0f);
        assertEquals(0.0f, googlePlay.getAchievementProgress("secret"), 0f);
        assertEquals(0.0f, googlePlay.getAchievementProgress("unknown"), 0f);
        assertTrue(googlePlay.isAchievementCompleted("done"));
        assertFalse(googlePlay.isAchievementCompleted("inc"));
        // Only an achievement in the hidden state counts as hidden; an unknown id does not.
        assertTrue(googlePlay.isAchievementHidden("secret"));
        assertFalse(googlePlay.isAchievementHidden("done"));
        assertFalse(googlePlay.isAchievementHidden("unknown"));
    }

    @Test
    public void showsAchievementsAndLeaderboardsOnlyWhenConnected() {
        GooglePlay googlePlay = new GooglePlay(activity, null);
        ShadowActivity shadowActivity = shadowOf(activity);
        // While not connected, no screen is started and false is returned.
        assertFalse(googlePlay.showAchievements());
        assertNull(shadowActivity.getNextStartedActivityForResult());

        googlePlay.connect();
        idle();
        assertTrue(googlePlay.showAchievements());
        ShadowActivity.IntentForResult achievements = shadowActivity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        // Request code 1 is for achievements and 2 for leaderboards; onActivityResult tells the
        // screens apart by these codes, as the reconnect test shows.
        assertEquals(1, achievements.requestCode);
        assertTrue(googlePlay.showLeaderboards());
        ShadowActivity.IntentForResult leaderboards = shadowActivity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
        assertEquals(2, leaderboards.requestCode);
    }

    @Test
    public void reconnectRequiredByAScreenReopensItAfterReconnecting() {
        GooglePlay googlePlay = connected();
        googlePlay.showLeaderboards();
        shadowOf(activity).getNextStartedActivityForResult();

        // The leaderboards screen asks for a reconnect, so GooglePlay connects again and then
        // reopens the screen with the same request code 2.
        googlePlay.onActivityResult(2, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(googlePlay.isConnecting());
        idle();
        assertTrue(googlePlay.isConnected());
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // There is still only one connected event, so the reconnect after the screen is not
        // reported again.
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.events);
    }

    @Test
    public void signInRequiredIsResolvedByItsScreen() {
        // Sign-in required can be resolved by a screen, so connect starts one with request code
        // 1001 and reports nothing until its result comes back.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SIGN_IN_REQUIRED);
        GooglePlay googlePlay = new GooglePlay(activity, null);
        googlePlay.connect();
        idle();
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(ShadowGooglePlay.events.isEmpty());

        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        // An OK result connects again, now that availability is set back to success.
        googlePlay.onActivityResult(1001, Activity.RESULT_OK, null);
        idle();
        assertTrue(googlePlay.isConnected());
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.events);
    }

    @Test
    public void cancelledSignInIsReportedAndRemembered() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SIGN_IN_REQUIRED);
        GooglePlay googlePlay = new GooglePlay(activity, null);
        googlePlay.connect();
        idle();

        // A cancelled resolution is reported and also stored, as the flag on a new instance shows.
        googlePlay.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("cancelled"), ShadowGooglePlay.events);
        assertTrue(new GooglePlay(activity, null).wasSignInCancelled());
    }

    @Test
    public void silentReconnectNeedingSignInGivesUpWithoutAsking() {
        GooglePlay googlePlay = connected();
        // stop followed by resume reconnects quietly; needing sign-in at that point fails without
        // a screen, is reported, and is remembered as cancelled.
        googlePlay.stop();
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SIGN_IN_REQUIRED);
        googlePlay.resume();
        idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("connected", "failed SIGN_IN_REQUIRED"), ShadowGooglePlay.events);
        assertTrue(googlePlay.wasSignInCancelled());
    }

    @Test
    public void unresolvableErrorShowsADialogAndFailuresWhileItIsUpGiveUp() {
        // NETWORK_ERROR has no resolution screen, so connect shows a dialog naming the error and
        // reports the failure.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.NETWORK_ERROR);
        GooglePlay googlePlay = new GooglePlay(activity, null);
        assertFalse(googlePlay.isServiceAvailable());
        googlePlay.connect();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertTrue(shadowOf(first).getMessage().toString().contains("NETWORK_ERROR"));
        assertEquals(Arrays.asList("failed NETWORK_ERROR"), ShadowGooglePlay.events);

        first.cancel(); // the dialog is dismissed: the next failure shows one again
        idle();
        googlePlay.resume();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog appears because the first was dismissed, and this failure does not count as
        // a cancelled sign-in.
        assertTrue(second != first && second.isShowing());
        assertFalse(googlePlay.wasSignInCancelled());

        googlePlay.resume(); // fails while the dialog is up: given up as cancelled, no third dialog
        idle();
        assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(googlePlay.wasSignInCancelled());
        // Three failures are reported in all, one per connection attempt, including the one that
        // showed no dialog.
        assertEquals(3, ShadowGooglePlay.events.size());
    }
}
