package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dravaren.sparkpromo.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Owns the activity-facing services. getInstance() returns the most recently constructed Kernel
 * until destroy() clears it.
 */
public class Kernel
{
    /*
     * native functions
     */

    // on key pressed
    public static native void onNativeKeyDown(int KeyCode);
    // on key released
    public static native void onNativeKeyUp(int KeyCode);
    // text input lost focus
    public static native void onNativeKeyboardFocusLost();
    // process text that should replace what is in the text buffer in the region delimiting ongoing composition (see android docs)
    public static native void nativeSetComposingText(String text, int newCursorPosition);
    // process committed text (android sdk docs define committed text as the final string that will replace the current string that is between the composing text start and end)
    public static native void nativeCommitText(String text, int newCursorPosition);
    // run function on UI thread
    public static native void nativeInvokeOnUIThread(long userData);
    // permission request result
    public static native void nativeOnPermissionsRequestResult(int requestCode, String[] permissions, int[] grantResults);

    /*
     * members
     */

    // instance to the running kernel object
    private static Kernel m_Instance = null;

    // reference to our android activity
    private final Activity m_Activity;

    // bool that indicates whether the rotation had been locked
    private boolean m_WasOrientationLocked = false;
    /**
     * This is the orientation requested when the Kernel was built. enableRotation restores it once
     * the user turns auto-rotate back on.
     */
    private int m_ManifestOrientation = 0;

    // text input subsystem
    private TextInput m_TextInput = null;

    // splash screen manager
    private final SplashScreen m_SplashScreen;

    /*
     * interface
     */

    // constructor
    public Kernel(Activity a_Activity)
    {
        // store the instance to this object
        m_Instance = this;

        // store reference to this android activity
        m_Activity = a_Activity;

        // check current locking state
        boolean l_LockState = isOrientationLocked();

        // Read before updateOrientationLock below, which may call setRequestedOrientation through
        // disableRotation.
        m_ManifestOrientation = a_Activity.getRequestedOrientation();

        // Seeded with the opposite of the current state so the first updateOrientationLock always
        // acts. A locked device pins its current orientation; an unlocked one reapplies the
        // manifest orientation.
        m_WasOrientationLocked = !l_LockState;

        // update the orientation lock
        updateOrientationLock();

        // initialize text input subsystem
        m_TextInput = new TextInput(a_Activity);

        // splash screen manager
        m_SplashScreen = new SplashScreen(a_Activity);

        // display a low memory warning if the device appears to fall in that category
        showLowMemoryWarningIfApplicable();

        // setup immersive mode if supported
        ensureImmersiveMode();
    }
    // destructor / destroy
    public void destroy()
    {
        // clear instance
        m_Instance = null;
    }

    // start
    public void start() {}

    // stop
    public void stop() {}

    // pause
    public void pause() {}

    // resume
    public void resume()
    {
        // setup immersive mode if supported
        setSystemUiVisibilityMode();
    }

    // check permission
    public boolean hasPermission(String a_Permission)
    {
        // True only for PERMISSION_GRANTED.
        return (ContextCompat.checkSelfPermission(m_Activity, a_Permission) == PackageManager.PERMISSION_GRANTED);
    }

    // should show rationale
    public boolean shouldShowRequestPermissionRationale(String a_Permission)
    {
        return (ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, a_Permission));
    }

    // request permissions
    public void requestPermissions(int a_RequestCode, String[] a_Permissions)
    {
        // request permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The result does not come back from this call. It arrives later through the
            // activity's permission callback.
            ActivityCompat.requestPermissions(m_Activity, a_Permissions, a_RequestCode);
        }
        // on older version the user is not prompted for permissions
        else
        {
            // construct permission result array
            int l_Result[] = new int[a_Permissions.length];
            // Below API 23 permissions are granted at install, so the result is reported
            // synchronously before this method returns. The native side receives a cloned array.
            for (int i = 0; i < a_Permissions.length; ++i) { l_Result[i] = hasPermission(a_Permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED; }

            // pass result
            onRequestPermissionsResult(a_RequestCode, a_Permissions.clone(), l_Result);
        }
    }

    // permission request result
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        nativeOnPermissionsRequestResult(requestCode, permissions, grantResults);
    }

    // get the instance to the running kernel object
    public static Kernel getInstance() { return m_Instance; }

    // get a reference to our current main (only) android activity
    public Activity getMainActivity() { return m_Activity; }

    // show the text input subsystem
    public void showTextInput(int a_Left, int a_Top, int a_Width, int a_Height) { m_TextInput.showTextInput(a_Left, a_Top, a_Width, a_Height); }

    // hide the text input subsystem
    public void hideTextInput() { m_TextInput.hideTextInput(); }

    // check keyboard visibility
    public boolean isKeyboardVisible() { return m_TextInput.isVisible(); }

    // check for network availability
    public boolean isNetworkAvailable()
    {
        // default return value
        boolean l_Result = false;

        // Any exception, such as a missing service, is reported as offline.
        try
        {
            // get android connectivity manager
            ConnectivityManager l_ConnectivityManager = (ConnectivityManager)m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // try to get access to active network info
            NetworkInfo l_ActiveNetworkInfo = l_ConnectivityManager.getActiveNetworkInfo();

            // if any of them succeed
            if ((l_ActiveNetworkInfo != null) &&
                (l_ActiveNetworkInfo.isConnectedOrConnecting()))
            {
                // then we are definitely online
                l_Result = true;
            }
        }
        catch (Exception e)
        {
            // print exception
            e.printStackTrace();
        }

        // return result
        return l_Result;
    }

    // create a web host
    public WebHost createWebHost() { return new WebHost(m_Activity); }

    // create an alert dialog
    public AlertDialog createAlertDialog(String a_Title, String a_Message, int a_ButtonOrder, String[] a_Buttons) { return new AlertDialog(m_Activity, a_Title, a_Message, a_ButtonOrder, a_Buttons); }

    // enable or disable screen wake lock
    public void setKeepScreenOn(final boolean a_On) { doSetKeepScreenOn(a_On); }

    // implementation
    private void doSetKeepScreenOn(final boolean a_On)
    {
        // Window flags are changed on the UI thread, so this can be called from any thread. Both
        // the content view and the window get the keep-on state.
        m_Activity
                .runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // store reference to the root view
                        View l_RootView = null;

                        // first lets get a reference to our top parent
                        Window l_Window = m_Activity.getWindow();
                        if (l_Window != null)
                        {
                            // look up the content root view
                            l_RootView = l_Window.findViewById(android.R.id.content);
                        }

                        // instruct our root view to keep the screen on
                        if (l_RootView != null)
                        {
                            l_RootView.setKeepScreenOn(a_On);
                        }

                        // also set the window flag
                        if (a_On)
                        {
                            m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else
                        {
                            m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                });
    }

    // get device unique identifier
    public String getUniqueDeviceId()
    {
        return Security.getUniqueDeviceId(m_Activity);

    }

        // get device unique identifier
    public String getUniqueDeviceId(String a_Salt)
    {
        return Security.getUniqueDeviceId(m_Activity, a_Salt);
    }

    // Fallback implementation for getting memory stats from /proc/meminfo,
    // used when the activity manager does not return any data.
    private long getTotalMemorySizeFromProc()
    {
        // define devices location
        String l_MemoryInfoFile = "/proc/meminfo";

        // default value returned if anything fails
        long l_MemTotal = 0;

        // The first line of /proc/meminfo looks like "MemTotal: 2048000 kB", and the second token
        // is the kB count. For example, 2048000 * 1024L = 2097152000 bytes. The multiply is done
        // in long to avoid int overflow. Counts beyond the int range fail to parse and give 0.
        try
        {
            // open file reader
            FileReader l_Reader = new FileReader(l_MemoryInfoFile);

            // get a text reader
            BufferedReader l_TextReader = new BufferedReader(l_Reader, 8192);

            // actually read the value (given in kB)
            l_MemTotal = Integer.valueOf(l_TextReader.readLine().split("\\s+")[1]) * 1024L;

            // close everything
            l_TextReader.close();
        }
        catch (Exception e)
        {
            l_MemTotal = 0;
        }

        // return result
        return l_MemTotal;
    }

    // Get memory stats from the activity manager
    private long getTotalMemoryFromActivityManager()
    {
        // default value returned if anything fails
        long l_MemTotal = 0;

        // totalMem is only available from API level 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // totalMem is read through reflection. Any exception leaves 0, which makes
            // getTotalMemorySize fall back to /proc.
            try
            {
                // allocate a temp memory info structure
                ActivityManager.MemoryInfo l_MemoryInfo = new ActivityManager.MemoryInfo();

                // get activity manager
                ActivityManager l_ActivityManager = (ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE);

                // get memory info
                l_ActivityManager.getMemoryInfo(l_MemoryInfo);

                // using java reflection we will get the total memory variable introduced in API level 16
                Field l_TotalMemField = ActivityManager.MemoryInfo.class.getField("totalMem");

                // set return value
                l_MemTotal = l_TotalMemField.getLong(l_MemoryInfo);
            }
            catch (Exception e)
            {
                // ignore, report zero
            }
        }

        // return result
        return l_MemTotal;
    }

    // get the amount of installed memory (in bytes)
    public long getTotalMemorySize()
    {
        long l_MemorySize = getTotalMemoryFromActivityManager();

        // 0 means unknown from the activity manager. The /proc value may also be 0, and
        // isLowMemoryDevice treats 0 as not low memory.
        if (0 == l_MemorySize)
        {
            l_MemorySize = getTotalMemorySizeFromProc();
        }

        return l_MemorySize;
    }

    // check if this device has low memory according to our settings
    public boolean isLowMemoryDevice()
    {
        // minimum required memory size in bytes
        final long l_MinimumRequiredMemorySize = 300 * (1024 * 1024);

        // get total memory size
        long l_TotalMemorySize = getTotalMemorySize();

        // sanity check
        return ((l_TotalMemorySize > 0) &&
                (l_TotalMemorySize < l_MinimumRequiredMemorySize));
    }

    // Display a low memory warning, note that le localization of this message is done on the resource level
    // so no localized strings are passed in. The system message for OK on the other hand needs to be queried
    public void showLowMemoryWarning()
    {
        // display the message later on the UI thread
        m_Activity.runOnUiThread(new Runnable() { @Override public void run() { doShowLowMemoryWarning(); } });
    }

    /**
     * Both tapping OK and any dismissal (back or outside touch) finish the activity. The app
     * cannot continue past this warning.
     */
    private void doShowLowMemoryWarning()
    {
        // query localized 'OK'
        final String l_OkButtonText = m_Activity.getString(android.R.string.ok);
        // query our localized app name
        final String l_AppName = m_Activity.getString(R.string.app_name);
        // format the final string inserting the application name in the localized string
        final String l_WarningMessage = m_Activity.getString(R.string.low_memory_warning, l_AppName);

        // create the alert dialog
        android.app.AlertDialog l_Dialog = new android.app.AlertDialog.Builder(m_Activity).create();
        l_Dialog.setMessage(l_WarningMessage);
        l_Dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, l_OkButtonText, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { m_Activity.finish(); } });
        l_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) { m_Activity.finish(); } });
        // Being cancelable, the dialog can also close through back or an outside touch. The
        // dismiss listener then still finishes the activity.
        l_Dialog.setCancelable(true);
        l_Dialog.setCanceledOnTouchOutside(true);
        l_Dialog.show();
    }

    // if the device has a low memory, the display low memory warning
    public void showLowMemoryWarningIfApplicable() { if (isLowMemoryDevice()) { showLowMemoryWarning(); } }

    // check lock status helper
    private boolean isOrientationLocked()
    {
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. A missing setting defaults to 0 and
        // counts as locked.
        return (Settings.System.getInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
    }
    // disable rotation helper
    private void disableRotation()
    {
        // get current locking state
        switch (m_Activity.getResources().getConfiguration().orientation)
        {
            // The switch has no default case, so a square or undefined configuration leaves the
            // requested orientation unchanged.
            case Configuration.ORIENTATION_PORTRAIT:
            {
                // android version support check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    // get current rotation
                    int l_Rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();

                    // check for reverse portrait
                    if ((l_Rotation == Surface.ROTATION_90) ||
                        (l_Rotation == Surface.ROTATION_180))
                    {
                        // lock to reverse portrait
                        m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    // portrait
                    else
                    {
                        // lock to portrait
                        m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                else
                {
                    // lock to portrait by default
                    m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            break;

            // ROTATION_0 and ROTATION_90 pin landscape. ROTATION_180 and ROTATION_270 pin reverse
            // landscape.
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                // android version support check
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    // get current rotation
                    int l_Rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();

                    // check for reverse landscape
                    if ((l_Rotation == Surface.ROTATION_0) ||
                        (l_Rotation == Surface.ROTATION_90))
                    {
                        // lock to landscape
                        m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    // reverse landscape
                    else
                    {
                        // lock to reverse landscape
                        m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                else
                {
                    // lock to landscape by default
                    m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            break;
        }
    }

    // run function on UI thread (Non blocking)
    public void runOnUiThreadAsync(final long a_UserData) { m_Activity.runOnUiThread(new Runnable() { @Override public void run() { nativeInvokeOnUIThread(a_UserData); } }); }

    // run function on UI thread (Blocking)
    public boolean runOnUiThread(final long a_UserData)
    {
        // Blocks the caller until the UI thread has run the native callback. Called on the UI
        // thread itself, runOnUiThread executes it immediately, so the call does not wait on
        // itself.
        boolean l_Result = false;
        FutureTask<Boolean> l_FutureResult = new FutureTask<Boolean>(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                nativeInvokeOnUIThread(a_UserData);
                return true;
            }
        });
        m_Activity.runOnUiThread(l_FutureResult);
        // get() waits without a timeout. Interruption, or an exception from the native callback,
        // yields false.
        try { l_Result = l_FutureResult.get().booleanValue(); }
        catch(Exception exc) {}
        return l_Result;
    }

    
    // enable rotation (reset to what the manifest requires)
    private void enableRotation() { m_Activity.setRequestedOrientation(m_ManifestOrientation); }
    // update orientation lock
    public void updateOrientationLock()
    {
        // check current locking state
        boolean l_LockState = isOrientationLocked();

        // if we have not been notified about it yet
        if (l_LockState && !m_WasOrientationLocked)
        {
            // disable rotation
            disableRotation();
        }
        // if we have not been notified about it yet
        else if (!l_LockState && m_WasOrientationLocked)
        {
            // enable rotation
            enableRotation();
        }

        // store current lock state
        m_WasOrientationLocked = l_LockState;
    }
    // check current orientation
    public boolean isOrientationReversed()
    {
        // get rotation if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // default return value
            boolean l_IsReversed = true;

            // get current rotation
            int l_InterfaceOrientation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
            // ROTATION_180 and ROTATION_270 count as reversed. Any other value keeps the default
            // of true.
            switch (l_InterfaceOrientation)
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                {
                    l_IsReversed = false;
                }
                break;

                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                {
                    l_IsReversed = true;
                }
                break;
            }

            // return result
            return (l_IsReversed);
        }
        // rotation not available, assume not reversed
        else
        {
            return (false);
        }
    }

    // check if immersive mode is supported
    public boolean hasImmersiveMode()
    {
        // KITKAT is API 19, the first level with the immersive flags used below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // helper for appropriately setting the rendering mode on android
    private View setSystemUiVisibilityMode()
    {
        // default return value
        View l_Result = null;

        // if immersive mode is supported
        if (hasImmersiveMode())
        {
            // serious mode for the serious gamer
            l_Result = m_Activity.getWindow().getDecorView();
            if (l_Result != null)
            {
                // The sticky immersive flag lets a swipe reveal the bars briefly, after which they
                // hide again by themselves.
                l_Result.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        return l_Result;
    }

    // this will only have effect on android version 4.4 (19,20) or later
    public void enterImmersiveMode()
    {
        // execute on UI thread
        m_Activity.runOnUiThread(new Runnable() { public void run() { setSystemUiVisibilityMode(); } });
    }

    // this will only have effect on android version 4.4 (19,20) or later
    private void ensureImmersiveMode()
    {
        // A view is returned only on API 19 and later, so the listener is installed only there.
        // The listener reapplies the flags whenever the system changes bar visibility.
        View dv = setSystemUiVisibilityMode();
        if (dv != null)
        {
            dv.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() // re-apply hiding of system bars whenever visibility changes
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    setSystemUiVisibilityMode();
                }
            });
        }
    }

    // check for in-call status
    public boolean isUserInCall()
    {
        // default return value
        boolean l_Result = false;

        // Any exception, such as a missing service or permission, reports not in a call.
        try
        {
            // get telephony manager
            TelephonyManager l_TelephonyManager = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);

            // real query
            int l_CallState = l_TelephonyManager.getCallState();

            // as long as we are not idling
            if (l_CallState != TelephonyManager.CALL_STATE_IDLE)
            {
                // then user is in a call
                l_Result = true;
            }
        }
        catch (Exception e)
        {
            // do nothing
        }

        // return result
        return l_Result;
    }

    // splash screen singleton
    public SplashScreen getSplashScreen() { return m_SplashScreen; }

    // cross platform support for e-mail
    public boolean sendEmail(String a_To, String a_Subject, String a_Text, String a_Title)
    {
        boolean l_Result = true;
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", a_To)));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, a_Subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, a_Text);
        try
        {
            m_Activity.startActivity(Intent.createChooser(emailIntent, a_Title));
        }
        catch (ActivityNotFoundException l_Exception)
        {
            // False only when starting the chooser throws ActivityNotFoundException. Otherwise the
            // result is true whether or not the user sends.
            l_Result = false;
        }
        return l_Result;
    }

    // get unmodified display orientation
    public int getInterfaceOrienatation()
    {
        // default return value
        int l_InterfaceOrientation = -1;

        // we are modern enough to respond to this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // get default display
            Display l_Display = m_Activity.getWindowManager().getDefaultDisplay();

            // get orientation
            l_InterfaceOrientation = l_Display.getRotation();
        }

        // return result
        return (l_InterfaceOrientation);
    }

    // get surface orienatation (1 portrait, 2 landscape, 0 otherwise)
    public int getSurfaceOrienatation()
    {
        // query current surface orientation
        int l_SurfaceOrientation = m_Activity.getResources().getConfiguration().orientation;
        // Maps Configuration constants to this method's own 1, 2 and 0 codes.
        switch (l_SurfaceOrientation)
        {
            // portrait
            case Configuration.ORIENTATION_PORTRAIT:
            {
                l_SurfaceOrientation = 1;
            }
            break;

            // landscape
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                l_SurfaceOrientation = 2;
            }
            break;

            // undefined
            default:
            {
                l_SurfaceOrientation = 0;
            }
            break;
        }

        return (l_SurfaceOrientation);
    }

    // start vibration
    public void startVibrate(float a_Time, float a_Force)
    {
        // retrieve system vibrator
        Vibrator l_Vibrator = (Vibrator)m_Activity.getSystemService(Context.VIBRATOR_SERVICE);

        // if it exists
        if (l_Vibrator.hasVibrator())
        {
            // create pattern
            long[] l_VibrationPattern = null;

            // convert to milliseconds
            float l_Time = a_Time * 1000.0f;

            // human conciousness sensitivity to signal changes
            float l_TimeStep = 16.0f; // 1.0f / 60.0f is ~17ms
            // a_Force is the fraction of each 16 ms slot spent vibrating. It is expected within
            // 0..1 so both segments stay non-negative.
            float l_Force = a_Force;

            // compute time chunks
            long l_VibrationLength = (long)(l_TimeStep * l_Force);
            // Example: a force of 0.25 gives a 4 ms pulse and 12 ms of idle per slot.
            long l_IdleLength = (long)l_TimeStep - l_VibrationLength;
            // compute repeat
            int l_Repeat = (int)((l_Time / l_TimeStep) + 0.5f);

            // construct pattern
            l_VibrationPattern = new long[l_Repeat * 2 + 1];
            // The first entry is the delay before vibration starts. For a_Time 0.5 s, the repeat
            // count is (500 / 16 + 0.5) = 31, so the pattern has 63 entries.
            l_VibrationPattern[0] = 0;
            // The slots fill pairs of pulse and idle. Passing -1 to vibrate plays the pattern once
            // without looping.
            for (int i = 1; i < l_Repeat * 2; i += 2) { l_VibrationPattern[i] = l_VibrationLength; l_VibrationPattern[i + 1] = l_IdleLength; }

            // initiate vibration
            l_Vibrator.vibrate(l_VibrationPattern, -1);
        }
    }
}
