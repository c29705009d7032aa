/*
 * Decides whether the game can start now or its expansion files must be fetched first. On create
 * it checks read permission and whether each expansion file listed in the game.json asset is
 * present by name and expected size. When both hold, it starts the game activity named in the
 * manifest metadata at once. Otherwise it builds a download screen and runs a state machine
 * through setLaunchState, whose onEnter handlers call one another to request read or write
 * permission, start an ExpansionDownloader, fail or exit. Permission results and returns from the
 * settings screen re-enter the machine, and the downloader's state and progress callbacks update
 * the shared UI handles and launch the game on state 5 (COMPLETED).
 */
package com.dravaren.launcher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own downloader client, giving the downloader this activity as context, a
 * GoogleExpansionPolicy, and receiving its state and progress callbacks.
 */
public class LauncherActivity extends Activity implements IDownloaderClient
{

/*****************************************************************************

   Data structures

 *****************************************************************************/

   /* ExpansionFile
      ================

      Used internally to navigate the expansion files. */
   private static class ExpansionFile
   {
      ExpansionFile(final String file, final long size)
      {
         File     = file;
         FileSize = size;
      }

      /**
       * Name built by getExpansionAPKFileName, for example "main.3.<package>.obb".
       */
      public final String File;
      /**
       * Expected byte size from game.json; getExpansionFiles, the only place these are built,
       * skips entries with a size of 0 or less.
       */
      public final long   FileSize;
   }

   /**
    * Entering a state through setLaunchState runs its onEnter handler, except WaitForResponse and
    * WaitForResume, which have none and only hold until onRequestPermissionsResult or onResume
    * moves on.
    */
   private enum LaunchState
   {
      /**
       * Start state, re-entered after a granted permission and on return from the settings page.
       */
      CheckExpansionFiles,

      /**
       * Starts the game activity and finishes this one.
       */
      Launch,

      /**
       * Shows the connecting status, then starts the downloader if write permission is held, else
       * moves to RequestWrite.
       */
      Download,

      /**
       * Shows the read permission dialog unless the permission is already held.
       */
      RequestRead,

      /**
       * Same as RequestRead, for write permission.
       */
      RequestWrite,

      /**
       * Waiting for the system permission prompt's answer in onRequestPermissionsResult.
       */
      WaitForResponse,

      /**
       * Waiting for the user to come back from the app settings page, picked up in onResume.
       */
      WaitForResume,

      /**
       * Shows the FAILED download status and finishes.
       */
      Failed,

      /**
       * Finishes the activity; the field is reset to CheckExpansionFiles on entry.
       */
      Exit
   };

/*****************************************************************************

   Private data

 *****************************************************************************/

   private SharedPreferences m_SharedPreferences;

   /* m_LaunchState / m_State
      =======================

      m_LaunchState - Current state relative to the launching of the
                      activity.
      m_State       - State reported by the downloader.                  */
   private LaunchState m_LaunchState = LaunchState.CheckExpansionFiles;
   /**
    * -1 matches no downloader state, so the first onDownloadStateChanged call always counts as a
    * change and updates the UI.
    */
   private int         m_State       = -1;

   /* UI handles
      ==========

      m_ProgressBar       - Download progressbar
      m_ErrorProgressBar  - Error progressbar
      m_StatusText        - Text status describing the current state of the
                            downloader
      m_Dashboard         - Container view that holds various regular buttons
      m_RetryDashboard    - Container view that holds various retry/cancel buttons
      m_RetryButton       - Retry download
      m_CancelButton      - Cancel download                                       */
   private ProgressBar m_ProgressBar;
   private ProgressBar m_ErrorProgressBar;
   private TextView    m_StatusText;
   private View        m_Dashboard;
   private View        m_RetryDashboard;
   private Button      m_RetryButton;
   private Button      m_CancelButton;

   /* m_Downloader
      ============

      Responsible for downloading the expansion files as they are needed. */
   private ExpansionDownloader m_Downloader;

/*****************************************************************************

   Private static constant data

 *****************************************************************************/

   private static final String TAG = "SparkLauncher";
   /**
    * Reads the stream until read returns -1, in 4096-byte chunks, and returns the collected text;
    * the caller closes the stream.
    */
   private String readInputStream(final InputStream stream) throws IOException {
      StringBuffer output = new StringBuffer();
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = stream.read(buffer)) != -1) {
         output.append(new String(buffer, 0, bytesRead));
      }
      return output.toString();
   }
/*****************************************************************************

   Public access

 *****************************************************************************/

   /* getExpansionAPKFileName
      =======================

      The filenames of the APK expansion files all have the same format.

      Params:
      c           - A context
      mainFile    - true if this is the main file; pass false to denote a patch
      versionCode - The version of the expansion file */
   public static String getExpansionAPKFileName(final Context c, final boolean mainFile, final int versionCode)
   {
      // Example: the main file at version 3 for package p gives "main.3.p.obb", and the patch
      // gives "patch.3.p.obb".
      return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
   }

/*****************************************************************************

   Private access

 *****************************************************************************/

   /* getExpansionFiles
      ===================

      Reports the list of expansion files that /should/ exist on the device.

      Returns:
      An array of the expansion files. */
   private ExpansionFile[] getExpansionFiles() throws Exception
   {
      ExpansionFile[] files;
      // try-with-resources closes the asset stream on every path, including parse failures.
      try (InputStream configStream = getAssets().open("game.json")) {
         final String jsonConfiguration = readInputStream(configStream);
         final JSONObject config = new JSONObject(jsonConfiguration);
         
         // optInt gives 0 for a missing key or one that can't be read as a number, and the checks
         // below treat 0 as no such file.
         final int mainFileVersion    = config.optInt("obb_main_version", 0);
         final int mainFileSize       = config.optInt("obb_main_size", 0);
         final int patchFileVersion   = config.optInt("obb_patch_version", 0);
         final int patchFileSize      = config.optInt("obb_patch_size", 0);
         final List<ExpansionFile> list = new ArrayList<ExpansionFile>();
         
         // The main file is listed first, then the patch; a config with neither gives an empty
         // array rather than an error.
         if (mainFileVersion > 0 && mainFileSize > 0) {
            list.add(new ExpansionFile(getExpansionAPKFileName(this, true, mainFileVersion), mainFileSize));
         }
         if (patchFileVersion > 0 && patchFileSize > 0) {
            list.add(new ExpansionFile(getExpansionAPKFileName(this, false, patchFileVersion), patchFileSize));
         }
         files = list.toArray(new ExpansionFile[0]);
      } catch (IOException ex) {
         // Both failures are rethrown as a plain Exception with the cause; expansionFilesDelivered
         // catches it and treats it like an empty list.
         throw new Exception("Failed to open game.json. Please check you assets.", ex);
      } catch (JSONException ex) {
         throw new Exception("Failed to parse game.json.", ex);
      }
      return files;
   }

   /* expansionFilesDelivered
      =======================

      Checks the local file system to ensure that all of the needed APK
      expansion files exist.                                          */
   private boolean expansionFilesDelivered()
   {
      ExpansionFile[] files = null;
      try {
         files = getExpansionFiles();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // A missing or unreadable config and one listing no files both count as not delivered, which
      // sends the launcher down the download path.
      if (files == null || files.length <= 0)
      {
         Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
         return false;
      }
      Log.v(TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath(this) + "\":");
      boolean delivered = true;
      // Checks every file instead of stopping at the first missing one, so each file's status gets
      // logged.
      for (final ExpansionFile file : files)
      {
         // Each file is checked by its name and the expected size from game.json.
         final boolean found = ExpansionDownloader.doesFileExist(this, file.File, file.FileSize, false);
         Log.v(TAG, "    \"" + file.File + "\": " + (found ? "Found" : "Not found"));
         if (!found)
         {
            delivered = false;
         }
      }
      return delivered;
   }

   /* initializeDownloadUI
      ====================

      Connects to the various widgets through "findById" and has them hooked
      up to "setOnClick" handlers.                                          */
   private void initializeDownloadUI()
   {
      // Must run before the state machine starts, since onDownloadStateChanged and startDownload
      // use these handles.
      setContentView(R.layout.main);

      // Setup UI handles
      {
         m_ProgressBar      = findViewById(R.id.progress_bar);
         m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
         m_StatusText       = findViewById(R.id.status_text);
         m_Dashboard        = findViewById(R.id.pause_cancel_buttons);
         m_RetryDashboard   = findViewById(R.id.retry_buttons);
         m_CancelButton     = findViewById(R.id.cancel_download_button);
         m_RetryButton      = findViewById(R.id.retry_download_button);

         // Pause is not supported in this app
         final Button pauseButton = findViewById(R.id.pause_download_button);
         pauseButton.setVisibility(View.GONE);

         // Hide buttons by default
         m_RetryButton.setVisibility(View.GONE);
         // The retry button is made visible only in startDownload.
         m_CancelButton.setVisibility(View.GONE);

         // The status text is filled in later by onDownloadStateChanged.
         m_StatusText.setText("");
      }

      // Setup UI callback handlers
      {
         // Hook up cancel button
         m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
               // Aborts the downloader that startDownload or the retry button created.
               m_Downloader.requestAbortDownload();
            }
         });

         // Hook up retry button:
         m_RetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
               // Retry acts only in the Download state; it interrupts the current downloader and
               // starts a new one in its place instead of restarting the old object.
               if (m_LaunchState == LaunchState.Download)
               {
                  m_Downloader.interrupt();
                  m_Downloader = new ExpansionDownloader(LauncherActivity.this);
                  m_Downloader.start();
               }
            }
         });
      }
   }

   /* getMetaDataString
      =================

      Reports the metadata strings from this activity's /AndroidManifest.xml/ file.

      Params:
      key - Key identifying the desired metadata element.

      Returns:
      Metadata element or null if no metadata matching /key/ was found.                */
   private String getMetaDataString(final String key)
   {
      String data = null;
      try {
         // Looks up this activity's own manifest entry through the component of the intent that
         // started it.
         ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
         if (ai.metaData != null)
         {
            final Object obj = ai.metaData.get(key);
            if (obj != null) {
               // Any value type is turned into text with toString.
               data = obj.toString();
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
         // Activity not found
      }
      // Null when there is no metadata, no such key, or the activity can't be found, since that
      // exception is swallowed.
      return data;
   }

   /* launchGameActivity
      ==================

      Assuming all the needed expansion files are on the device, this method will be
      called to launch the game's activity.                                           */
   private void launchGameActivity()
   {
      // Start the game's activity named in the manifest metadata.
      Intent intent = new Intent();
      // The class name comes from the SPARK_GAME_ACTIVITY metadata on this activity's manifest
      // entry.
      intent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
      startActivity(intent);
      // finish removes the launcher, so going back from the game doesn't return here.
      finish();
      // Skip the transition animation into the game activity.
      overridePendingTransition(0, 0);
   }

   // Used on Android API level 23 and above.
   @TargetApi(23)
   boolean requestPermissionWithPrettyPlease(final String permission, final int requestId)
   {
      // Returns false below API 23 so callers move to Failed; otherwise it shows a dialog and
      // returns true, leaving the next step to the dialog's buttons.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
         return false;
      }
      final boolean   shouldExplain = shouldShowRequestPermissionRationale(permission);
      final boolean   shouldSettings = !shouldWeAsk(permission);
      // Three cases: shouldExplain wins and gives a Retry button that re-prompts; otherwise an
      // already-asked permission gives a Settings button that opens the app's details page;
      // otherwise it is the first prompt, with an OK button that prompts.
      final boolean   firstPrompt = !shouldExplain && !shouldSettings;
      final LaunchState  nextStateCandidate = shouldExplain ? LaunchState.WaitForResponse : LaunchState.WaitForResume;
      // Example: a first ask gives WaitForResponse; no rationale wanted while the stored flag says
      // already asked gives WaitForResume.
      final LaunchState  nextState = firstPrompt ? LaunchState.WaitForResponse : nextStateCandidate;
      Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
      Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
      Log.v(TAG, "Should we always explain: Yes");
      Log.v(TAG, "Should show settings: " + (shouldSettings ? "Yes" : "No"));
      // Create the alert dialog:
      {
         // The first prompt and the explain case share the retry rationale text; only the settings
         // case shows the settings rationale.
         final int      nextMessageId        = firstPrompt ? R.string.permission_retry_rationale : shouldExplain ? R.string.permission_retry_rationale : R.string.permission_settings_rationale;
         final int      nextPositiveButtonId = firstPrompt ? android.R.string.ok : shouldExplain ? R.string.text_button_retry : R.string.text_button_settings;
         // The first prompt gets no Cancel button (0 skips it below), so that dialog can only be
         // accepted or dismissed.
         final int      nextNegativeButtonId = firstPrompt ? 0                   : R.string.text_button_cancel;
         final Activity activity             = this;
         final           DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
               // The state is set before acting, because onRequestPermissionsResult only acts in
               // WaitForResponse and onResume only in WaitForResume.
               setLaunchState(nextState);
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run()
                  {
                     if (firstPrompt || shouldExplain)
                     {
                        // Request the permission. The result will be received in onRequestPermissionsResult().
                        markAsAsked(permission);
                        requestPermissions(new String[] { permission }, requestId);
                     }
                     else
                     {
                        // Open the application's details page in the system settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI for this app selects its own details page in the
                        // settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                     }
                  }
               });
            }
         };

         final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
               // Cancel leaves through Exit, which finishes the activity.
               setLaunchState(LaunchState.Exit);
               dialog.dismiss();
            }
         };

         final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
               // Runs after every dismissal, including button clicks. Example: Back pressed while
               // the dialog shows leaves the state at RequestRead, so the launcher exits; after OK
               // the state is a wait state and nothing happens.
               if (m_LaunchState != LaunchState.WaitForResponse && m_LaunchState != LaunchState.WaitForResume && m_LaunchState != LaunchState.Exit)
               {
                  // Launcher has changed to a different state by the time this dialog dismissed:
                  setLaunchState(LaunchState.Exit);
                  dialog.dismiss();
               }
            }
         };

         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         // Zero means no button; only the negative id can be 0 here.
         if (/* positive button */ nextPositiveButtonId != 0)
         {
            builder.setPositiveButton(nextPositiveButtonId, okListener);
         }
         if (/* negative button */ nextNegativeButtonId != 0)
         {
            builder.setNegativeButton(nextNegativeButtonId, cancelListener);
         }
         // Cancelable, so Back or an outside tap closes the dialog, which the dismiss listener
         // turns into Exit.
         final AlertDialog dialog = builder.setMessage(nextMessageId)
                                           .setOnDismissListener(dismissListener)
                                           .setCancelable(true)
                                           .create();

         dialog.show();
      }
      return true;
   }

   @TargetApi(23)
   boolean hasReadPermission()
   {
      // Below API 23 permissions are granted at install, so it reports true without checking.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
   }

   @TargetApi(23)
   boolean hasWritePermission()
   {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
   }

   @TargetApi(23)
   boolean requestReadPermission()
   {
      // Request ID 100 routes the answer to the read branch of onRequestPermissionsResult.
      return requestPermissionWithPrettyPlease("android.permission.READ_EXTERNAL_STORAGE", /* request ID */ 100);
   }

   @TargetApi(23)
   boolean requestWritePermission()
   {
      // Request ID 101 routes the answer to the write branch of onRequestPermissionsResult.
      return requestPermissionWithPrettyPlease("android.permission.WRITE_EXTERNAL_STORAGE", /* request ID */ 101);
   }

   private boolean shouldWeAsk(String permission) {
      // True for a permission never recorded; flags are keyed by permission name in the "Launcher"
      // preferences.
      return m_SharedPreferences.getBoolean(permission, true);
   }

   private void markAsAsked(String permission) {
      // apply updates the in-memory value at once, so the next shouldWeAsk sees it while the disk
      // write happens in the background.
      m_SharedPreferences.edit().putBoolean(permission, false).apply();
   }

   /* setLaunchState
      ==============

      Sets the current launcher state. This is effectively the next state,
      this method will execute whatever "OnEnter Launch action" that state
      requires.

      Params:
      state - Next state. */

   private void setLaunchState(final LaunchState state)
   {
      Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + state.toString() + "\"");

      final LaunchState last = m_LaunchState;
      // The field is set before the handler runs, because handlers call setLaunchState again in a
      // chain and the dialog and result callbacks read m_LaunchState.
      m_LaunchState          = state;

      // Example on API 23+ without read permission: CheckExpansionFiles, then RequestRead shows
      // the dialog, then OK moves to WaitForResponse.
      switch (m_LaunchState)
      {
         case CheckExpansionFiles:
            onEnterCheckExpansionFiles(last);
         break;

         case Launch:
            onEnterLaunch(last);
         break;

         case Download:
            onEnterDownload(last);
         break;

         case RequestRead:
            onEnterRequestRead(last);
         break;

         case RequestWrite:
            onEnterRequestWrite(last);
         break;

         case Failed:
            onEnterFailed(last);
         break;

         case Exit:
            onEnterExit(last);
         break;
      }
   }

   /* Enter LaunchState steps
      =======================

      Action taken when the launcher enters one of the states of the
      "LaunchState" variable.

      Params:
      lastState - The last state.                                     */

   private void onEnterCheckExpansionFiles(final LaunchState lastState)
   {
      final boolean canRead = hasReadPermission();
      Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));
      if (canRead) {
         // With the files present the game launches; otherwise the Download state takes over and
         // asks for write permission itself.
         if (expansionFilesDelivered()) {
            setLaunchState(LaunchState.Launch);
         } else {
            setLaunchState(LaunchState.Download);
         }
      } else {
         // Request read permission.
         setLaunchState(LaunchState.RequestRead);
      }
   }

   private void onEnterLaunch(final LaunchState lastState)
   {
      launchGameActivity();
   }

   private void onEnterDownload(final LaunchState lastState)
   {
      // Shows the CONNECTING status before the permission check, so the screen reflects it even
      // while a write request is pending.
      onDownloadStateChanged(/* CONNECTING */ 3);
      final boolean canWrite = hasWritePermission();
      Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));
      if (canWrite) {
         startDownload();
      } else {
         setLaunchState(LaunchState.RequestWrite);
      }
   }

   private void onEnterRequestRead(final LaunchState lastState)
   {
      final boolean canRead = hasReadPermission();
      if (canRead) {
         // Already granted, for example when re-entered after an answer, goes back to redo the
         // file check.
         setLaunchState(LaunchState.CheckExpansionFiles);
      } else {
         final boolean canRequest = requestReadPermission();
         if (!canRequest) {
            // requestReadPermission returns false only below API 23.
            setLaunchState(LaunchState.Failed);
         }
      }
   }

   private void onEnterRequestWrite(final LaunchState lastState)
   {
      final boolean canWrite = hasWritePermission();
      if (canWrite) {
         // Granted write goes back through CheckExpansionFiles, which redoes the file check before
         // entering Download again.
         setLaunchState(LaunchState.CheckExpansionFiles);
      } else {
         final boolean canRequest = requestWritePermission();
         if (!canRequest) {
            setLaunchState(LaunchState.Failed);
         }
      }
   }

   private void onEnterFailed(final LaunchState lastState)
   {
      // 19 is the downloader's FAILED state, which shows the retry dashboard and error bar before
      // the activity finishes.
      onDownloadStateChanged(/* FAILED */ 19);
      finish();
   }

   private void onEnterExit(final LaunchState lastState)
   {
      // Exit isn't kept in the field; it returns to the start state before finish.
      m_LaunchState = LaunchState.CheckExpansionFiles;
      finish();
   }

   /* Java
      ====
   */

   @Override @SuppressLint("NewApi")
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Opened first because the permission prompts read and write these flags.
      m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);
      Log.i(TAG, "Checking for expansion files...");
      final boolean canRead = hasReadPermission();
      final boolean canWrite = hasWritePermission();
      Log.v(TAG, "Has READ access to SDCARD:  " + (canRead ? "Yes" : "No"));
      Log.v(TAG, "Has WRITE access to SDCARD: " + (canWrite ? "Yes" : "No"));
      // Short-circuits: without read permission the file check is skipped and the download UI is
      // built.
      if (!canRead || !expansionFilesDelivered()) {
         Log.i(TAG, "Expansion files not found.");
         // Build the full UI here so that we can instantly update the UI with
         // the download notification callback.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         // Window feature and flags are set before initializeDownloadUI calls setContentView,
         // which requestWindowFeature requires.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getWindow().setFormat(PixelFormat.RGBA_8888);
         initializeDownloadUI();
         // Begin state-machine:
         setLaunchState(LaunchState.CheckExpansionFiles);
      } else {
         Log.i(TAG, "Launching game...");
         // Fast path: no UI is built and the state machine never starts.
         launchGameActivity();
      }
   }

   @Override
   protected void onDestroy()
   {
      if (m_Downloader != null)
      {
         // Null when the game launched directly or no download was started.
         m_Downloader.interrupt();
      }
      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if (m_LaunchState == LaunchState.WaitForResume)
      {
         // Back from the application settings screen; check the permissions again.
         setLaunchState(LaunchState.CheckExpansionFiles);
      }
   }

   /**
    * Static, needing no activity state; true only when the array is non-empty and every entry is
    * PERMISSION_GRANTED.
    */
   public static boolean verifyPermissions(int[] grantResults) {
      // At least one result must be checked.
      if(grantResults.length < 1) return false;

      // Verify that each required permission has been granted, otherwise return false.
      for (int result : grantResults) {
         if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }
      return true;
   }

   @Override @SuppressLint("NewApi")
   public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
   {
      // Answers arriving in any other state are ignored, for example after the launcher exited.
      if (m_LaunchState == LaunchState.WaitForResponse)
      {
         if (requestCode == 100) {
            if (verifyPermissions(grantResults)) {
               setLaunchState(LaunchState.CheckExpansionFiles);
            } else {
               // A denied read returns to RequestRead, which shows the dialog again, now in its
               // retry or settings form.
               setLaunchState(LaunchState.RequestRead);
            }
         } else if (requestCode == 101) {
            if (verifyPermissions(grantResults)) {
               // A granted write goes straight to Download, unlike onEnterRequestWrite, which goes
               // through CheckExpansionFiles.
               setLaunchState(LaunchState.Download);
            } else {
               setLaunchState(LaunchState.RequestWrite);
            }
         }
      }
   }

   // Starts the background download of the expansion files.
   void startDownload()
   {
      // IDLE gives an indeterminate bar with the dashboard shown while the downloader starts.
      onDownloadStateChanged(/* IDLE */ 1);

      // Show the retry button.
      m_RetryButton.setVisibility(View.VISIBLE);

      // Start download of APK expansion files:
      Log.i(TAG, "Starting download of expansion files.");
      // The downloader gets this activity as client and reads context and policy through
      // getContext and getExpansionPolicy.
      m_Downloader = new ExpansionDownloader(this);
      m_Downloader.start();
   }

   /**
    * Names the downloader's integer states for logging only; -1, the initial m_State, and other
    * unlisted values give UNKNOWN.
    */
   String getDownloadStateName(final int state)
   {
      String stateName;
      switch (state)
      {
         case 3:
            stateName = "CONNECTING";
         break;

         case 4:
            stateName = "DOWNLOADING";
         break;

         case 5:
            stateName = "COMPLETED";
         break;

         case 6:
            stateName = "PAUSED_NETWORK_UNAVAILABLE";
         break;

         case 7:
            stateName = "PAUSED_BY_REQUEST";
         break;

         case 8:
            stateName = "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
         break;

         case 9:
            stateName = "PAUSED_NEED_CELLULAR_PERMISSION";
         break;

         case 10:
            stateName = "PAUSED_WIFI_DISABLED";
         break;

         case 11:
            stateName = "PAUSED_NEED_WIFI";
         break;

         case 12:
            stateName = "PAUSED_ROAMING";
         break;

         case 13:
            stateName = "PAUSED_NETWORK_SETUP_FAILURE";
         break;

         case 14:
            stateName = "PAUSED_SDCARD_UNAVAILABLE";
         break;

         case 15:
            stateName = "FAILED_UNLICENSED";
         break;

         case 16:
            stateName = "FAILED_FETCHING_URL";
         break;

         case 17:
            stateName = "FAILED_SDCARD_FULL";
         break;

         case 18:
            stateName = "FAILED_CANCELED";
         break;

         case 19:
            stateName = "FAILED";
         break;

         case 1:
            stateName = "IDLE";
         break;

         case 2:
            stateName = "FETCHING_URL";
         break;

         default:
            stateName = "UNKNOWN";
         break;
      }
      return stateName;
   }

   @Override
   public void onDownloadStateChanged(final int newState)
   {
      // All UI work is posted to the UI thread so the downloader can report from any thread;
      // m_State is read and written only inside these posted runs.
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            // Repeated reports of the same state are dropped, so the UI changes only on real
            // transitions.
            if (m_State != newState)
            {
               Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \"" + getDownloadStateName(newState) + "\"");
               m_State = newState;

               boolean showDashboard = true;
               boolean showRetryDashboard = false;
               boolean indeterminate = false;
               boolean failed = false;

               m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
               switch (newState)
               {
                  case 1: // IDLE
                     indeterminate = true;
                  break;

                  case 2: // FETCHING_URL
                  case 3: // CONNECTING
                     indeterminate    = true;
                     showDashboard    = false;
                  break;

                  case 4: // DOWNLOADING
                     showDashboard    = true;
                  break;

                  // Launches the game and returns before the visibility updates below; the status
                  // text was already set.
                  case 5: // COMPLETED
                     launchGameActivity();
                  return;

                  // These paused states keep the defaults: dashboard shown and a determinate bar.
                  case 7: // PAUSED_BY_REQUEST
                  case 8: // PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
                  case 9: // PAUSED_NEED_CELLULAR_PERMISSION
                  break;

                  case 12: // PAUSED_ROAMING
                  case 14: // PAUSED_SDCARD_UNAVAILABLE
                  break;

                  // These errors show the retry buttons on the error progressbar.
                  case 15: // FAILED_UNLICENSED
                  case 16: // FAILED_FETCHING_URL
                  case 19: // FAILED
                     failed           = true;
                     showDashboard    = false;
                     showRetryDashboard = true;
                  break;

                  // Canceled shows the retry dashboard but keeps the normal progress bar.
                  case 18: // FAILED_CANCELED
                     showDashboard    = false;
                     showRetryDashboard = true;
                  break;

                  // Covers unlisted states such as 6 PAUSED_NETWORK_UNAVAILABLE or 17
                  // FAILED_SDCARD_FULL with an indeterminate bar and the dashboard.
                  default:
                     indeterminate    = true;
                     showDashboard    = true;
                  break;
               }
               final int newRetryDashboardVisibility = showRetryDashboard ? View.VISIBLE : View.GONE;
               if (m_RetryDashboard.getVisibility() != newRetryDashboardVisibility)
               {
                  m_RetryDashboard.setVisibility(newRetryDashboardVisibility);
               }
               // The regular dashboard is the inverse of the retry dashboard; showDashboard only
               // decides whether the cancel button is enabled.
               final int newDashboardVisibility = showRetryDashboard ? View.GONE : View.VISIBLE;
               if (m_Dashboard.getVisibility() != newDashboardVisibility)
               {
                  m_Dashboard.setVisibility(newDashboardVisibility);
               }
               if (m_CancelButton.isEnabled() != showDashboard)
               {
                  m_CancelButton.setEnabled(showDashboard);
               }
               {
                  // Exactly one bar is visible. Example: state 16 sets failed, so the error bar
                  // shows, the retry dashboard replaces the dashboard and cancel is disabled.
                  final ProgressBar enabled = failed ? m_ErrorProgressBar : m_ProgressBar;
                  setProgressBarVisibility(m_ProgressBar     , enabled);
                  setProgressBarVisibility(m_ErrorProgressBar, enabled);
                  m_ProgressBar     .setIndeterminate(indeterminate);
                  m_ErrorProgressBar.setIndeterminate(indeterminate);
               }
            }
         }
      });
   }

   private void setProgressBarVisibility(final ProgressBar progressBar, final ProgressBar enabledProgressBar)
   {
      // Only touches the view when its visibility actually changes.
      final int visibility = (progressBar == enabledProgressBar) ? View.VISIBLE : View.GONE;
      if (progressBar.getVisibility() != visibility)
      {
         progressBar.setVisibility(visibility);
      }
   }

   @Override
   public void onDownloadProgress(final long overallTotal, final long overallProgress)
   {
      // Shifting by 8 counts in 256-byte units so large totals fit in an int; for example, a
      // 1,000,000,000-byte total gives a max of 3,906,250. Both bars get the same values, so
      // switching bars keeps the position.
      m_ProgressBar     .setMax((int)(overallTotal >> 8));
      m_ProgressBar     .setProgress((int)(overallProgress >> 8));
      m_ErrorProgressBar.setMax((int)(overallTotal >> 8));
      m_ErrorProgressBar.setProgress((int)(overallProgress >> 8));
   }

   @Override
   public Context getContext()
   {
      return this;
   }

   @Override
   public IExpansionPolicy getExpansionPolicy() {
      // Only the Google Play expansion policy is used.
      return new GoogleExpansionPolicy(this);
   }
}
