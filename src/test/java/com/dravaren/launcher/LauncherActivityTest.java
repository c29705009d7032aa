/*
 * Drives the launcher activity under Robolectric through its start-up paths: an expansion file of
 * the expected size with storage granted, a file of the wrong size, a missing file that leads to
 * the download and licence check, and the storage permission flows with their prompts, system
 * dialog and settings screen. The helpers create the obb file at the path the launcher checks and
 * read the latest alert dialog, checking its message and positive label. They also click dialog
 * buttons and drain the main looper, and feed permission results back as the system would. setUp
 * deletes the file first, so each test starts without one unless it creates it.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	/**
	 * Permission names as plain strings, compared exactly against the single permission each
	 * request asks for.
	 */
	static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
	static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	static final int MAIN_SIZE = 16; // obb_main_size of src/main/assets/game.json

	private Application m_App;

	@Before
	public void setUp()
	{
		m_App = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard"); // the device storage holding the obb dir
		new File(m_App.getObbDir(), "main.1." + m_App.getPackageName() + ".obb").delete(); // the storage outlives a test
	}

	/**
	 * Builds, without starting it, a controller for the launcher from an explicit component
	 * intent, so each test chooses how far to drive the lifecycle: create only, or full setup.
	 */
	private ActivityController<LauncherActivity> launcher()
	{
		Intent intent = new Intent().setComponent(new ComponentName(m_App, LauncherActivity.class));
		return Robolectric.buildActivity(LauncherActivity.class, intent);
	}

	/**
	 * Creates or resizes the main expansion file to exactly size bytes; setLength pads with zeros
	 * or truncates, so only the length matters. For example, MAIN_SIZE - 1 gives 15 bytes, which
	 * the tests below show sends the launcher to its download screen instead of the game.
	 */
	private File obb(long size) throws Exception
	{
		File file = new File(m_App.getObbDir(), "main.1." + m_App.getPackageName() + ".obb");
		// The obb directory may not exist yet on the emulated storage, and RandomAccessFile cannot
		// create missing parent directories.
		file.getParentFile().mkdirs();
		try(RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			out.setLength(size);
		}
		return file;
	}

	/**
	 * Takes the most recent alert dialog and asserts its message and positive label against the
	 * given string resources, so a wrong or stale prompt fails here rather than being clicked.
	 */
	private static AlertDialog prompt(int message, int positive)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
		assertEquals(dialog.getContext().getString(positive), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return dialog;
	}

	/**
	 * Idling after the click lets the dialog's listener and anything it posts run before the next
	 * assertion.
	 */
	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the first storage prompt, then the system's permission dialog as the user does. */
	private void answer(LauncherActivity activity, String permission, int requestId, boolean grant)
	{
		// The first prompt shows the retry rationale with an OK button; clicking it is what makes
		// the launcher issue the system request that answerSystem checks.
		click(prompt(R.string.permission_retry_rationale, android.R.string.ok), DialogInterface.BUTTON_POSITIVE);
		answerSystem(activity, permission, requestId, grant);
	}

	/**
	 * Checks that the launcher's latest permission request asked for exactly this one permission
	 * with the expected code (100 for read and 101 for write in these tests). It then optionally
	 * grants the permission and delivers the result as the framework's permission screen would.
	 */
	private void answerSystem(LauncherActivity activity, String permission, int requestId, boolean grant)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(requestId, request.requestCode);
		assertArrayEquals(new String[] { permission }, request.requestedPermissions);
		if(grant)
		{
			// Granting in the shadow application first makes later permission checks agree with
			// the result delivered below.
			shadowOf(m_App).grantPermissions(permission);
		}
		// Permission names and grant results travel as parallel one-element arrays, matched by
		// index.
		Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
				new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Under Robolectric the permission request is recorded as an activity started for result,
		// so the answer is routed back through that same intent.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	/**
	 * The status text tells which state the launcher reached; tests compare it with string
	 * resources.
	 */
	private static String status(LauncherActivity activity)
	{
		return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
	}

	@Test
	public void launchesTheGameActivityWhenTheExpansionFileIsThere() throws Exception
	{
		obb(MAIN_SIZE);
		shadowOf(m_App).grantPermissions(READ, WRITE);
		// create alone is enough: with a file of the right size and both permissions granted, the
		// game starts and the launcher finishes during onCreate.
		LauncherActivity activity = launcher().create().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.dravaren.featurepack.GameActivity", next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expansionFileOfAnotherSizeIsNotLaunchedNorDeleted() throws Exception
	{
		File file = obb(MAIN_SIZE - 1);
		// Read access alone is granted; the 15-byte file is neither launched nor deleted, and the
		// launcher shows its download screen.
		shadowOf(m_App).grantPermissions(READ);
		LauncherActivity activity = launcher().setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.state_connecting), status(activity)); // download screen
		assertTrue(file.exists());
	}

	@Test
	public void downloadAsksForStorageThenTheLicenceCheckRefusesIt() throws Exception
	{
		// With no file, setup leads to the storage prompts: read first with code 100, then write
		// with 101.
		LauncherActivity activity = launcher().setup().get();
		answer(activity, READ, 100, true);
		answer(activity, WRITE, 101, true);
		String unlicensed = activity.getString(R.string.state_failed_unlicensed);
		// The licence check answers off the main thread, so the loop polls for up to ten seconds,
		// idling the main looper every 10 ms so posted updates reach the status text; the
		// assertion after the loop reports the last text seen if it never changed.
		for(long end = System.currentTimeMillis() + 10000; !unlicensed.equals(status(activity)) && System.currentTimeMillis() < end; )
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(unlicensed, status(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_buttons).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_download_button).getVisibility());
		assertFalse(activity.isFinishing()); // the game is not launched
	}

	@Test
	public void presentFileLaunchesOnceReadAccessIsGranted() throws Exception
	{
		obb(MAIN_SIZE);
		// The file is present but read access is not yet granted, so nothing starts until the
		// prompt and system dialog grant it.
		LauncherActivity activity = launcher().setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		answer(activity, READ, 100, true);
		assertEquals("com.dravaren.featurepack.GameActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deniedAccessLeadsToTheSettingsAndIsCheckedAgainOnReturn()
	{
		// The controller is kept so the same activity can later be paused and resumed.
		ActivityController<LauncherActivity> controller = launcher().setup();
		LauncherActivity activity = controller.get();
		answer(activity, READ, 100, false);
		// asked once and denied: the next prompt sends the user to the settings
		AlertDialog settings = prompt(R.string.permission_settings_rationale, R.string.text_button_settings);
		click(settings, DialogInterface.BUTTON_POSITIVE);
		// The settings intent targets this package's details screen through a package URI.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
		assertEquals(Uri.fromParts("package", m_App.getPackageName(), null), next.getData());

		shadowOf(m_App).grantPermissions(READ); // allowed in the settings
		// Pausing and resuming stands in for returning from the settings; the launcher checks
		// access again on resume and, with no file present, moves to its download screen instead
		// of finishing.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.state_connecting), status(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rationalePromptRetriesOrCancelsTheLaunch()
	{
		// With the rationale flag set, the first prompt offers Retry instead of OK.
		shadowOf(m_App.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		LauncherActivity activity = launcher().setup().get();
		click(prompt(R.string.permission_retry_rationale, R.string.text_button_retry), DialogInterface.BUTTON_POSITIVE);
		answerSystem(activity, READ, 100, false);

		// After a denial the same rationale comes back with a Cancel button, and cancelling
		// finishes the launcher.
		AlertDialog again = prompt(R.string.permission_retry_rationale, R.string.text_button_retry);
		assertEquals(activity.getString(R.string.text_button_cancel), again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
