/*
 * Gives the tests an engine side: shadows that replace the kernel classes' native callbacks by
 * appending a short text to the shared calls list, and a way to run code on a separate thread
 * named engine. run and runAhead differ only in whether the main looper is idled while the job
 * runs. In both, the looper is idled once more after the job ends, and any exception from the job
 * is rethrown on the test thread. allowUrls is the answer the WebHost shadows give when asked
 * whether a URL may load.
 */
package com.dravaren.sparkpromo.kernel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// the engine's side: the kernel classes' natives, recorded in order, and the engine's thread
public class EngineSide
{
    /**
     * Appended to from the engine thread and the main thread and read by the test thread; a
     * copy-on-write list lets the test print it while others may still add to it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static boolean allowUrls = true;

    public interface Job { void run() throws Exception; }

    // runs a job on an engine thread while the UI thread works off what it posts...
    public static void run(Job job) throws Exception { run(job, true); }

    // ...or after the job has ended
    public static void runAhead(Job job) throws Exception { run(job, false); }

    /**
     * Polls every 5 ms instead of a plain join, so that with meanwhile on the main looper keeps
     * running what the job posts; a job that waits on the UI thread needs run, since under
     * runAhead nothing works off its posts until it ends.
     */
    private static void run(Job job, boolean meanwhile) throws Exception
    {
        // The job's exception is caught on its own thread and carried back through this array, to
        // be rethrown once the thread ends.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> { try { job.run(); } catch (Exception e) { failure[0] = e; } }, "engine");
        thread.start();
        while (thread.isAlive())
        {
            if (meanwhile) { shadowOf(Looper.getMainLooper()).idle(); }
            thread.join(5);
        }
        // This final idle works off anything posted late, or everything the job posted when
        // meanwhile is off.
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) { throw failure[0]; }
    }

    static void add(String call) { calls.add(call); }

    @Implements(Kernel.class)
    public static class KernelNatives
    {
        @Implementation protected static void onNativeKeyDown(int c) { add("down " + c); }
        @Implementation protected static void onNativeKeyUp(int c) { add("up " + c); }
        @Implementation protected static void onNativeKeyboardFocusLost() { add("focus lost"); }
        @Implementation protected static void nativeSetComposingText(String t, int p) { add("compose " + t + " " + p); }
        @Implementation protected static void nativeCommitText(String t, int p) { add("commit " + t + " " + p); }
        /**
         * Records whether the callback ran on the main looper, so tests can tell UI-thread
         * delivery from a call made on the engine thread.
         */
        @Implementation protected static void nativeInvokeOnUIThread(long u) { add("invoke " + u + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : " off ui")); }
        @Implementation protected static void nativeOnPermissionsRequestResult(int c, String[] p, int[] r) { add("permissions " + c + " " + Arrays.toString(p) + " " + Arrays.toString(r)); }
    }

    @Implements(AlertDialog.class)
    public static class AlertNatives
    {
        @Implementation protected void notifyButtonPressed(AlertDialog d, int i) { add("pressed " + i); }
        @Implementation protected void notifyDismiss(AlertDialog d) { add("dismissed"); }
    }

    @Implements(com.dravaren.spark.kernel.AlertDialog.class)
    public static class OldAlertNatives
    {
        @Implementation protected void notifyButtonPressed(com.dravaren.spark.kernel.AlertDialog d, int i) { add("pressed " + i); }
        @Implementation protected void notifyDismiss(com.dravaren.spark.kernel.AlertDialog d) { add("dismissed"); }
    }

    @Implements(WebHost.class)
    public static class WebHostNatives
    {
        /**
         * Logs each check as a veto line whatever the answer, then gives the answer the test
         * chose.
         */
        @Implementation protected boolean shouldLoadUrl(WebHost h, String u) { add("veto " + u); return allowUrls; }
        @Implementation protected void onLoadStart(WebHost h) { add("start"); }
        @Implementation protected void onLoadFinish(WebHost h) { add("finish"); }
        @Implementation protected void onLoadError(WebHost h, String d) { add("error " + d); }
    }

    @Implements(com.dravaren.spark.kernel.WebHost.class)
    public static class OldWebHostNatives
    {
        @Implementation protected boolean shouldLoadUrl(com.dravaren.spark.kernel.WebHost h, String u) { add("veto " + u); return allowUrls; }
        @Implementation protected void onLoadStart(com.dravaren.spark.kernel.WebHost h) { add("start"); }
        @Implementation protected void onLoadFinish(com.dravaren.spark.kernel.WebHost h) { add("finish"); }
        @Implementation protected void onLoadError(com.dravaren.spark.kernel.WebHost h, String d) { add("error " + d); }
    }

    // counts stopLoading too
    @Implements(WebView.class)
    public static class StoppableWebView extends ShadowWebView
    {
        public int stops;
        /**
         * Replaces stopLoading with a counter that tests read before and after a call.
         */
        @Implementation protected void stopLoading() { stops++; }
    }

    @Implements(FrameListener.class)
    public static class FrameNatives
    {
        /**
         * Logs the two numbers and the texture's hash so the test can tell which texture each
         * frame came with.
         */
        @Implementation protected void notifyOnFrameAvailable(SurfaceTexture t, long c, long u) { add("frame " + c + " " + u + " " + t.hashCode()); }
    }

    @Implements(com.dravaren.spark.kernel.FrameListener.class)
    public static class OldFrameNatives
    {
        @Implementation protected void notifyOnFrameAvailable(SurfaceTexture t, long c, long u) { add("old frame " + c + " " + u + " " + t.hashCode()); }
    }
}
