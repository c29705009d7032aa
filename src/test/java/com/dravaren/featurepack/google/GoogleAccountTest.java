/*
 * Exercises GoogleAccount's sign-in, sign-out and disconnect against the Google Sign-In client;
 * the shadow turns the three result callbacks into strings in a static list. A first sign-in signs
 * out, shows the sign-in screen for request code 1150 and completes in onActivityResult. A later
 * sign-in reuses the last signed-in account without a screen, and falls back to the screen once
 * that account is gone. Work the client posts finishes only when the main looper is idled, so the
 * tests idle between steps. After each test the client signs out, so a remembered account does not
 * carry over.
 */
package com.dravaren.featurepack.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleAccountTest.ShadowGoogleAccount.class)
public class GoogleAccountTest {

    /**
     * The request code GoogleAccount starts the sign-in screen with; results under any other code
     * are ignored, as the last call in failedSignInIsReportedByItsCause shows.
     */
    private static final int RC_SIGN_IN = 1150;

    /** Records what GoogleAccount tells the engine through its natives. */
    @Implements(GoogleAccount.class)
    public static class ShadowGoogleAccount {
        /**
         * Static and cleared in setUp; each entry reads as kind, code and reason, and the reason
         * is empty on success.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void notifySignInResult(int errorCode, String reason) { events.add("signIn " + errorCode + " " + reason); }

        @Implementation
        protected void notifySignOutResult(boolean success, String reason) { events.add("signOut " + success + " " + reason); }

        @Implementation
        protected void notifyDisconnectResult(boolean success, String reason) { events.add("disconnect " + success + " " + reason); }
    }

    private Activity activity;

    @Before
    public void setUp() {
        ShadowGoogleAccount.events.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void forgetTheAccount() {
        // The last signed-in account outlives GoogleAccount instances, so it is forgotten here;
        // otherwise a test could start already signed in.
        GoogleSignIn.getClient(activity, null).signOut();
    }

    /**
     * Runs what the client posted to the main looper; the pending sign-out, disconnect and sign-in
     * tasks finish only here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the sign-in screen was started for a result. */
    private void assertSignInScreenStarted() {
        // Takes the next intent started for a result, so each call uses up one start; if none was
        // started, the null makes the test fail.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        assertEquals(RC_SIGN_IN, started.requestCode);
    }

    /**
     * Signs in through the screen, then clears the events, so a test sees only what follows.
     */
    private GoogleAccount signedInThroughTheScreen() {
        GoogleAccount account = new GoogleAccount(activity);
        account.signIn();
        idle();
        assertSignInScreenStarted();
        // A status of 0 together with an email stands for a successful result carrying that
        // account.
        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, GoogleSignIn.signInResult("ann@example.com", 0));
        ShadowGoogleAccount.events.clear();
        return account;
    }

    @Test
    public void firstSignInSignsOutThenShowsTheSignInScreen() {
        GoogleAccount account = new GoogleAccount(activity);
        account.signIn();
        // Right after signIn both flags are set, because the sign-out that comes before a first
        // sign-in waits until idle runs it.
        assertTrue(account.isSigningIn());
        assertTrue(account.isSigningOut());
        idle();
        assertFalse(account.isSigningOut());
        assertSignInScreenStarted();

        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, GoogleSignIn.signInResult("ann@example.com", 0));
        assertTrue(account.isSignedIn());
        assertFalse(account.isSigningIn());
        assertEquals("ann@example.com", account.getAccount().getEmail());
        // Success is reported as code 1 with an empty reason.
        assertEquals(Arrays.asList("signIn 1 "), ShadowGoogleAccount.events);
    }

    @Test
    public void laterSignInTakesTheLastAccountWithoutAScreen() {
        GoogleAccount account = signedInThroughTheScreen();
        // signIn while already signed in reports success again; the new instance then finds the
        // last account on its own, giving the second event.
        account.signIn(); // already signed in
        GoogleAccount afterRestart = new GoogleAccount(activity);
        afterRestart.signIn();

        assertEquals("ann@example.com", afterRestart.getAccount().getEmail());
        assertEquals(Arrays.asList("signIn 1 ", "signIn 1 "), ShadowGoogleAccount.events);
        // Neither later call started a screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void laterSignInAfterRevokedAccessFallsBackToTheScreen() {
        GoogleAccount account = signedInThroughTheScreen();
        // disconnect revokes access, so afterwards there is no last account to reuse.
        account.disconnect();
        assertTrue(account.isDisconnecting());
        idle();
        assertFalse(account.isDisconnecting());
        assertEquals(Arrays.asList("disconnect true "), ShadowGoogleAccount.events);
        assertFalse(account.isSignedIn());

        account.signIn(); // no last account; silent sign-in fails
        idle();
        assertSignInScreenStarted();
    }

    @Test
    public void disconnectWithoutAnAccountReportsTheFailure() {
        new GoogleAccount(activity).disconnect();
        idle();
        // Without an account the failure is reported with a reason that joins the status code and
        // its message.
        assertEquals(Arrays.asList("disconnect false 4: Sign in required"), ShadowGoogleAccount.events);
    }

    @Test
    public void signOutForgetsTheAccountSoTheNextSignInIsAFirstOne() {
        GoogleAccount account = signedInThroughTheScreen();
        account.signOut();
        assertFalse(account.isSignedIn());
        idle();
        assertEquals(Arrays.asList("signOut true "), ShadowGoogleAccount.events);
        // Signing out clears the last account, so the next sign-in needs the screen again.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        new GoogleAccount(activity).signIn();
        idle();
        assertSignInScreenStarted();
    }

    @Test
    public void failedSignInIsReportedByItsCause() {
        GoogleAccount account = new GoogleAccount(activity);
        // The error code follows the status code, not the result code: NETWORK_ERROR gives 3 under
        // both RESULT_OK and RESULT_CANCELED, CANCELED gives 2, and ERROR gives 0.
        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, GoogleSignIn.signInResult(null, CommonStatusCodes.NETWORK_ERROR));
        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, GoogleSignIn.signInResult(null, CommonStatusCodes.NETWORK_ERROR));
        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, GoogleSignIn.signInResult(null, CommonStatusCodes.CANCELED));
        account.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, GoogleSignIn.signInResult(null, CommonStatusCodes.ERROR));
        // A result under a different request code is ignored, even a successful one, so it adds no
        // event and leaves the account signed out.
        account.onActivityResult(RC_SIGN_IN + 1, Activity.RESULT_OK, GoogleSignIn.signInResult("ann@example.com", 0));

        assertEquals(Arrays.asList("signIn 3 Network error", "signIn 3 Network error",
                "signIn 2 User canceled sign in", "signIn 0 Unknown error"), ShadowGoogleAccount.events);
        assertFalse(account.isSignedIn());
    }
}
