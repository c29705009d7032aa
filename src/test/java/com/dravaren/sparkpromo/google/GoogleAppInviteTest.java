/*
 * Exercises GoogleAppInvite against the Play services test doubles. Sending an invite opens the
 * invite screen for result, and only results with the invite request code reach the engine. An app
 * opened through an invitation reports the referral, and conversion is observed through log lines.
 * The shadow turns the two native callbacks into readable lines in a static list, cleared before
 * every test. Play services availability is reset to success after each test, because one test
 * switches it to missing.
 */
package com.dravaren.sparkpromo.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleAppInviteTest.ShadowGoogleAppInvite.class)
public class GoogleAppInviteTest {

    /**
     * The invite screen must be started with this code; results with any other code are ignored.
     */
    private static final int REQUEST_INVITE = 2001;

    /** Records what GoogleAppInvite tells the engine through its natives. */
    @Implements(GoogleAppInvite.class)
    public static class ShadowGoogleAppInvite {
        /**
         * Each entry is the callback name followed by its arguments joined by spaces, so
         * expectations are compared as whole strings.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void invitationResult(int resultCode, String ids) { events.add("result " + resultCode + " " + ids); }

        @Implementation
        public void invitationAccepted(String invitationId, String deepLink, boolean openedFromPlayStore) {
            events.add("accepted " + invitationId + " " + deepLink + " " + openedFromPlayStore);
        }
    }

    @Before
    public void setUp() {
        ShadowGoogleAppInvite.events.clear();
    }

    @After
    public void restoreAvailability() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    private static void idle() {
        // Drains the main looper so client connections and pending referral results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openedWith(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private static Activity openedByInvitation() {
        // The referral carries invitation id inv-7, a deep link, and true for opened from the
        // store, the three values checkInvitation is expected to report.
        return openedWith(AppInviteReferral.addReferralDataToIntent("inv-7", "https://game.example/gift", true, new Intent()));
    }

    private static boolean logged(String message) {
        // Conversion reports nothing to the engine, so the tests look for an exact message among
        // the lines logged under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAppInvite"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void sendInviteShowsTheInviteScreenAndReportsItsResult() {
        Activity activity = openedWith(new Intent());
        GoogleAppInvite invite = new GoogleAppInvite(activity);
        invite.sendInvite("Play with me", "Join my fleet", "https://game.example/invite?from=ann",
                "https://game.example/invite.png", "Join");

        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Each invite field is checked as an extra of the started intent: text fields as char
        // sequences, links and image as parsed URIs.
        assertEquals(REQUEST_INVITE, screen.requestCode);
        assertEquals("Play with me", screen.intent.getCharSequenceExtra("title").toString());
        assertEquals("Join my fleet", screen.intent.getCharSequenceExtra("message").toString());
        assertEquals(Uri.parse("https://game.example/invite?from=ann"), screen.intent.getParcelableExtra("deepLink"));
        assertEquals(Uri.parse("https://game.example/invite.png"), screen.intent.getParcelableExtra("customImage"));
        assertEquals("Join", screen.intent.getCharSequenceExtra("callToActionText").toString());

        // An OK result reports the invitation ids joined with commas and code -1, which is
        // RESULT_OK; a cancel reports 0 with empty ids; the third result has another request code
        // and adds nothing.
        invite.onActivityResult(REQUEST_INVITE, Activity.RESULT_OK, AppInviteInvitation.resultIntent("id1", "id2"));
        invite.onActivityResult(REQUEST_INVITE, Activity.RESULT_CANCELED, null);
        invite.onActivityResult(REQUEST_INVITE + 1, Activity.RESULT_OK, AppInviteInvitation.resultIntent("id3"));
        assertEquals(Arrays.asList("result -1 id1,id2", "result 0 "), ShadowGoogleAppInvite.events);
    }

    @Test
    public void checkInvitationPassesTheReferralOnAndConvertsIt() {
        GoogleAppInvite invite = new GoogleAppInvite(openedByInvitation());
        invite.checkInvitation();
        idle();
        assertEquals(Arrays.asList("accepted inv-7 https://game.example/gift true"), ShadowGoogleAppInvite.events);

        invite.convertInvitation("inv-7");
        assertTrue(logged("Invited user converted. Updating invitation."));
    }

    private static GoogleApiClient client(GoogleAppInvite invite) {
        // The client is private and replaced on every check, so it is read by reflection at each
        // step.
        return ReflectionHelpers.getField(invite, "m_GoogleApiClient");
    }

    @Test
    public void anotherCheckAndDestroyDisconnectTheClient() {
        GoogleAppInvite invite = new GoogleAppInvite(openedByInvitation());
        invite.checkInvitation();
        idle();
        GoogleApiClient first = client(invite);
        assertTrue(first.isConnected());

        // A second check disconnects the first client before connecting a new one, and destroy
        // disconnects whichever client is current.
        invite.checkInvitation();
        idle();
        assertFalse(first.isConnected());
        GoogleApiClient second = client(invite);
        assertTrue(second.isConnected());
        invite.destroy();
        assertFalse(second.isConnected());
    }

    @Test
    public void appOpenedWithoutInvitationAcceptsNothing() {
        new GoogleAppInvite(openedWith(new Intent())).checkInvitation();
        idle();
        assertTrue(ShadowGoogleAppInvite.events.isEmpty());
    }

    @Test
    public void failedConnectionReleasesTheClientSoNothingIsAcceptedOrConverted() {
        // With Play services missing, the connection fails and the client is released. No referral
        // is reported, and conversion logs that the invitation update was skipped.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        GoogleAppInvite invite = new GoogleAppInvite(openedByInvitation());
        invite.checkInvitation();
        idle();
        assertTrue(ShadowGoogleAppInvite.events.isEmpty());

        invite.convertInvitation("inv-7");
        assertTrue(logged("Invited user converted, but updating invitation was skipped."));
    }
}
