/*
 * Tests Kernel and the helpers it reaches, among them permissions, device queries, orientation
 * lock, system bars, splash screen, frame listeners and text input, on a plain activity. Native
 * callbacks are replaced by EngineSide's shadows, so each check on what the engine hears reads
 * EngineSide.calls. Calls the engine makes from its own thread go through EngineSide.run, or
 * through runAhead where calls must queue up before the main looper runs them. setUp sets the
 * device memory before building the Kernel because the constructor reads it.
 */
package com.dravaren.sparkpromo.kernel;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.ActivityInfo.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravaren.sparkpromo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// the kernel's services, text input, splash screen and frame listeners (both versions)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineSide.KernelNatives.class, EngineSide.FrameNatives.class, EngineSide.OldFrameNatives.class })
public class KernelTest
{
    // layout stable, hide navigation, fullscreen; hide navigation, fullscreen, immersive sticky
    private static final int IMMERSIVE = 0x1706;

    private Activity activity;
    private Kernel kernel;

    @Before
    public void setUp()
    {
        // The call log is static and shared with other tests, so it is cleared first.
        EngineSide.calls.clear();
        // the text input's edit is a static: none for a new activity
        TextInput.initialize();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 2048 << 20 bytes is 2 GiB, above the 300 MB limit, so the Kernel built here shows no
        // low-memory warning.
        setTotalMemory(2048L << 20);
        // auto-rotate is off
        kernel = new Kernel(activity);
    }

    private void setTotalMemory(long bytes)
    {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private void setAutoRotate(int on)
    {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on);
        // The kernel applies the setting when asked to update its lock, so every change made here
        // is followed by that call.
        kernel.updateOrientationLock();
    }

    private void setRotation(int rotation) { shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation); }

    @Test
    public void asksForPermissionsAndPassesTheAnswerToTheEngine()
    {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // RECORD_AUDIO stays ungranted but has rationale set to true, so the two queries can be
        // told apart.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        assertTrue(kernel.hasPermission(CAMERA) && !kernel.hasPermission(RECORD_AUDIO));
        assertTrue(kernel.shouldShowRequestPermissionRationale(RECORD_AUDIO));

        kernel.requestPermissions(7, new String[] { RECORD_AUDIO });
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { RECORD_AUDIO }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // as GameActivity.onRequestPermissionsResult passes it on
        Kernel.getInstance().onRequestPermissionsResult(7, new String[] { RECORD_AUDIO }, new int[] { -1 });
        // -1 is the platform's denied result, passed on unchanged together with the request code
        // and the permission names.
        assertEquals("[permissions 7 [" + RECORD_AUDIO + "] [-1]]", EngineSide.calls.toString());
    }

    @Test
    public void isOnlineOnlyWhileTheActiveNetworkIsConnected()
    {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected network counts as online; a disconnected network, or no active network at
        // all, does not.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        assertTrue(kernel.isNetworkAvailable());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, false));
        assertFalse(kernel.isNetworkAvailable());
        network.setActiveNetworkInfo(null);
        assertFalse(kernel.isNetworkAvailable());
    }

    @Test
    public void keepsTheScreenOnAtTheEnginesRequest() throws Exception
    {
        View content = activity.findViewById(android.R.id.content);
        // Called from the engine thread; true sets both the content view's flag and the window
        // flag, and false clears both.
        EngineSide.run(() -> kernel.setKeepScreenOn(true));
        assertTrue(content.getKeepScreenOn() && (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        EngineSide.run(() -> kernel.setKeepScreenOn(false));
        assertFalse(content.getKeepScreenOn() || (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void derivesAStableDeviceIdThatTheSaltAndTheDeviceChange() throws Exception
    {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = kernel.getUniqueDeviceId();
        String salted = kernel.getUniqueDeviceId("spark");
        // hex digests the engine keys Blowfish with: 4 to 56 bytes
        assertTrue(id.matches("[0-9a-f]{4,56}") && salted.matches("[0-9a-f]{4,56}"));
        // Init throws on a key outside Blowfish's allowed length, so getting past it shows that
        // the salted id's bytes fit.
        Cipher.getInstance("Blowfish").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(salted.getBytes("UTF-8"), "Blowfish"));
        // Repeated calls give the same values, so the id stays stable for an unchanged device.
        assertEquals(id + salted, kernel.getUniqueDeviceId() + kernel.getUniqueDeviceId("spark"));
        assertNotEquals(id, salted);

        // A different device id changes both the plain and the salted result.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c0a7be2d94b11");
        assertNotEquals(id, kernel.getUniqueDeviceId());
        assertNotEquals(salted, kernel.getUniqueDeviceId("spark"));
    }

    @Test
    public void warnsDevicesUnder300MegabytesAndQuitsWhenTheWarningCloses()
    {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 256 << 20 bytes is 256 MiB, under the limit, so this new Kernel shows the warning.
        setTotalMemory(256L << 20);
        new Kernel(activity);
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(shadowOf(warning).getMessage().toString().contains(" Eventide 3 may run slowly"));
        assertFalse(activity.isFinishing());
        // Cancelling the warning and then letting the main looper run finishes the activity.
        warning.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locksTheHeldPortraitWhileAutoRotateIsOffAndRestoresTheManifestOrientation()
    {
        // portrait at rotation 0
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Portrait reads as 1 here, and landscape reads as 2 in the next test.
        assertEquals(1, kernel.getSurfaceOrienatation());
        setAutoRotate(1);
        // With auto-rotate on, no orientation is requested and the sensor decides.
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        setRotation(Surface.ROTATION_180);
        setAutoRotate(0);
        // Turning auto-rotate off at rotation 180 locks the portrait as held, upside down, and the
        // kernel reports it as reversed.
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Surface.ROTATION_180, kernel.getInterfaceOrienatation());
        assertTrue(kernel.isOrientationReversed());
    }

    @Test
    @Config(qualifiers = "land")
    public void locksTheHeldLandscapeOrItsReverse()
    {
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(2, kernel.getSurfaceOrienatation());
        assertFalse(kernel.isOrientationReversed());
        setRotation(Surface.ROTATION_270);
        // A new Kernel is built after the rotation changes so that the lock it picks reflects 270,
        // which gives reverse landscape.
        new Kernel(activity);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void runsEngineCallbacksOnTheUiThread() throws Exception
    {
        // Under runAhead the async call returns before the main looper runs its callback, so its
        // return is logged first. The blocking call needs run, which idles the looper while the
        // engine thread waits, and it returns true once the callback has run on the UI thread.
        EngineSide.runAhead(() -> { kernel.runOnUiThreadAsync(5); EngineSide.calls.add("async returned"); });
        EngineSide.run(() -> EngineSide.calls.add("blocking returned " + kernel.runOnUiThread(6)));
        assertEquals("[async returned, invoke 5 on ui, invoke 6 on ui, blocking returned true]", EngineSide.calls.toString());
    }

    @Test
    public void keepsTheSystemBarsHidden() throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        // The bars are hidden from the start.
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // the user swipes the bars in
        decor.setSystemUiVisibility(0);
        // Reporting the change to the listener puts the flags back at once.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Resuming, and the engine's enterImmersiveMode, each restore the flags as well.
        kernel.resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        EngineSide.run(() -> kernel.enterImmersiveMode());
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void seesCallsInProgress()
    {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(kernel.isUserInCall());
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook, a call in progress, counts as in a call; idle does not.
        assertTrue(kernel.isUserInCall());
    }

    @Test
    public void offersTheMailAppsOrReportsThereIsNone()
    {
        assertTrue(kernel.sendEmail("a@b.c", "Bug", "It broke", "Send with"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser carries the engine's title and wraps a SENDTO intent addressed by a mailto
        // URI, with subject and body as extras.
        assertEquals(Intent.ACTION_CHOOSER + " Send with", chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.c Bug It broke", mail.getAction() + " " + mail.getDataString() + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
        // With activity checking on and no mail app registered, nothing resolves and sendEmail
        // reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(kernel.sendEmail("a@b.c", "Bug", "It broke", "Send with"));
    }

    @Test
    public void vibratesInSixteenMillisecondStepsWeightedByForce()
    {
        ShadowVibrator vibrator = shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE));
        vibrator.setHasVibrator(false);
        kernel.startVibrate(0.1f, 0.25f);
        // Without a vibrator nothing is played.
        assertNull(vibrator.getPattern());
        vibrator.setHasVibrator(true);
        // Each 16 ms step is split by force: 0.25 × 16 gives 4 ms on and 12 ms off. 0.1 s is 100
        // ms, and 100 / 16 leaves 6 whole steps; the leading 0 is the delay before the first
        // pulse.
        kernel.startVibrate(0.1f, 0.25f);
        // 100 ms: 6 steps of 4 ms on and 12 ms off, played once
        assertArrayEquals(new long[] { 0, 4, 12, 4, 12, 4, 12, 4, 12, 4, 12, 4, 12 }, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    private static boolean isSplashShowing()
    {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the splash dialog counts: the latest dialog must be showing and must hold the
        // splash image view.
        return (latest != null) && latest.isShowing() && (latest.findViewById(R.id.splashscreen) != null);
    }

    @Test
    public void coversTheScreenWithTheSplashImageUntilTheEngineRemovesIt() throws Exception
    {
        SplashScreen splash = kernel.getSplashScreen();
        EngineSide.run(() -> splash.showSplashScreen());
        assertTrue(isSplashShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.splashscreen);
        assertEquals(R.drawable.splashscreen, shadowOf(image.getDrawable()).getCreatedFromResId());
        // shown once
        EngineSide.run(() -> splash.showSplashScreen());
        // A second show while one is up builds no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        EngineSide.run(() -> splash.removeSplashScreen());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSplashRemovedWhileBeingMadeNeverShows() throws Exception
    {
        SplashScreen splash = kernel.getSplashScreen();
        // Both calls are queued before the main looper runs, so the remove cancels the pending
        // show.
        EngineSide.runAhead(() -> { splash.showSplashScreen(); splash.removeSplashScreen(); });
        assertFalse(isSplashShowing());
        // Unlike a dismissed alert, the splash screen can still be shown afterwards.
        EngineSide.run(() -> splash.showSplashScreen());
        assertTrue(isSplashShowing());
    }

    @Test
    public void passesEachFrameToTheEnginesCallback()
    {
        SurfaceTexture texture = new SurfaceTexture(0);
        new FrameListener(0x7f001000L, 42L).onFrameAvailable(texture);
        new com.dravaren.spark.kernel.FrameListener(0x7f002000L, 43L).onFrameAvailable(texture);
        int id = texture.hashCode();
        // 0x7f001000 is 2130710528 and 0x7f002000 is 2130714624 in decimal; each listener passes
        // its two numbers and the texture to its own version's callback, in call order.
        assertEquals("[frame 2130710528 42 " + id + ", old frame 2130714624 43 " + id + "]", EngineSide.calls.toString());
    }

    private boolean isKeyboardShown()
    {
        return shadowOf((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    private static String bounds(View edit)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)edit.getLayoutParams();
        // Margins give the position and the layout size gives width and height, joined as one
        // space-separated string.
        return params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height;
    }

    @Test
    public void placesAnEditOverTheGameAndOpensTheKeyboard() throws Exception
    {
        EngineSide.run(() -> kernel.showTextInput(10, 20, 300, 40));
        View edit = TextInput.mTextEdit;
        assertSame(activity.getWindow().getDecorView(), edit.getParent());
        // The edit gets the given position and width but is 15 taller than asked: 40 gives 55
        // here, and 30 gives 45 below.
        assertEquals("10 20 300 55", bounds(edit));
        assertTrue(edit.isShown() && edit.hasFocus() && isKeyboardShown() && kernel.isKeyboardVisible());

        // the next field moves the same edit
        EngineSide.run(() -> kernel.showTextInput(5, 6, 100, 30));
        // The edit is held in a static in TextInput, so the second field reuses it.
        assertSame(edit, TextInput.mTextEdit);
        assertEquals("5 6 100 45", bounds(edit));

        EngineSide.run(() -> kernel.hideTextInput());
        assertEquals(View.GONE, edit.getVisibility());
        // Hiding sets the edit GONE and closes the keyboard.
        assertFalse(isKeyboardShown() || kernel.isKeyboardVisible());
    }

    @Test
    public void sendsKeysAndTypedTextToTheEngine()
    {
        kernel.showTextInput(0, 0, 100, 30);
        View edit = TextInput.mTextEdit;
        // Key events reach the engine as down and up with the key code; KEYCODE_DEL is 67.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

        EditorInfo info = new EditorInfo();
        InputConnection connection = edit.onCreateInputConnection(info);
        // The edit asks for plain text and no full-screen extract UI.
        assertEquals(InputType.TYPE_CLASS_TEXT + " " + EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.inputType + " " + info.imeOptions);
        connection.setComposingText("ka", 1);
        connection.commitText("か", 1);
        // Composing and committed text go to the engine as they arrive, each with its cursor
        // position.
        assertEquals("[down 67, up 67, compose ka 1, commit か 1]", EngineSide.calls.toString());
    }

    @Test
    public void reportsTheKeyboardClosingOnlyWhileTextInputIsOn()
    {
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        kernel.showTextInput(0, 0, 100, 30);
        EngineSide.calls.clear();
        // a layout pass at full window height: no keyboard
        observer.dispatchOnGlobalLayout();
        // While text input is on, a layout pass with no keyboard height is taken as the keyboard
        // closing, and the engine is told focus was lost.
        assertEquals("[focus lost]", EngineSide.calls.toString());

        kernel.hideTextInput();
        observer.dispatchOnGlobalLayout();
        // After hiding, the same pass reports nothing more.
        assertEquals("[focus lost]", EngineSide.calls.toString());
    }

    @Test
    public void theLastCallWinsWhenShowAndHideQueueUp() throws Exception
    {
        EngineSide.runAhead(() -> { kernel.showTextInput(0, 0, 100, 30); kernel.hideTextInput(); });
        // The show and the hide were queued together: the hide wins and no edit is ever made.
        assertNull(TextInput.mTextEdit);

        kernel.showTextInput(0, 0, 100, 30);
        EngineSide.runAhead(() -> { kernel.hideTextInput(); kernel.showTextInput(0, 0, 100, 30); });
        // In the reverse order the show wins, leaving the edit visible with the keyboard open.
        assertTrue(TextInput.mTextEdit.isShown() && isKeyboardShown());
    }
}
