/*
 * Drives the app's start end to end under Robolectric. setUp makes the billing bind intent resolve
 * to a service, grants storage permissions and writes an expansion file. startFromLauncher runs
 * the launcher activity, takes the intent it started and sets that up as the GameActivity. The
 * shadows swap two native callbacks for recorders that append to the shared engine list, so tests
 * can check what reached the engine and in what order. One test checks that every FeaturePack part
 * exists after startup. The other checks that results are forwarded and that destroying the
 * activity clears the singletons.
 */
package com.dravaren.featurepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.dravaren.featurepack.google.GoogleAccount;
import com.dravaren.launcher.LauncherActivity;
import com.dravaren.sparkpromo.SparkPromo;
import com.dravaren.sparkpromo.kernel.Kernel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The start: the launcher finds the expansion file and starts the game activity, which sets up FeaturePack.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GameActivityTest.ShadowKernel.class, GameActivityTest.ShadowGoogleAccount.class })
public class GameActivityTest {

	// Both shadows write to this one list, so the order of calls across Kernel and GoogleAccount
	// is kept together. It is static because the shadows are static nested classes, so setUp
	// clears it before each test.
	static final List<String> engine = new ArrayList<>();

	@Implements(Kernel.class)
	public static class ShadowKernel {
		@Implementation
		protected static void nativeOnPermissionsRequestResult(int requestCode, String[] permissions, int[] grantResults) {
			// Only the first grant result is recorded, so the test's single-permission request
			// (code 7, result 0) reads as "permissions 7 0".
			engine.add("permissions " + requestCode + " " + grantResults[0]);
		}
	}

	@Implements(GoogleAccount.class)
	public static class ShadowGoogleAccount {
		@Implementation
		protected void notifySignInResult(int errorCode, String reason) {
			// Only the error code is kept, so the assertion does not depend on the wording of the
			// reason.
			engine.add("sign-in " + errorCode);
		}
	}

	private final Application m_Application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		engine.clear();
		// The host's part: the Play Store's billing service (stand-in) answers the store's bind intent.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Maps the billing bind intent to this service instance, so a bind during startup reaches
		// it; UtilitiesTest makes the same action unbindable instead.
		shadowOf(m_Application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(m_Application));
		// Play installs the expansion file with the app.
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(m_Application).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// The file name comes from LauncherActivity itself, with main set to true and version 1,
		// so the file sits where the launcher looks; version 1 matches the obb_main_version that
		// UtilitiesTest reads from the game JSON.
		File obb = new File(m_Application.getObbDir(), LauncherActivity.getExpansionAPKFileName(m_Application, true, 1));
		obb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(obb)) {
			// Sixteen bytes of content; no test here reads them back.
			out.write(new byte[16]);
		}
	}

	private ActivityController<GameActivity> startFromLauncher() {
		// The app's launch intent, so LauncherActivity starts the same way a tap on the home
		// screen starts it.
		Intent launch = m_Application.getPackageManager().getLaunchIntentForPackage(m_Application.getPackageName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// Robolectric records started activities instead of running them, so the intent the
		// launcher started is taken here and GameActivity is built from it by hand.
		Intent game = shadowOf(launcher).getNextStartedActivity();
		System.out.println("LauncherActivity found the expansion file and started " + game.getComponent().getClassName());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, game).setup();
		// Runs whatever the setup posted to the main looper before a test looks at the result.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void launcherStartsTheGameWithFeaturePackAndAllItsParts() throws Exception {
		startFromLauncher();

		FeaturePack featurePack = FeaturePack.getInstance();
		SparkPromo sparkPromo = featurePack.getSparkPromo();
		Field firebase = FeaturePack.class.getDeclaredField("m_Firebase"); // FeaturePack hands it to no one
		firebase.setAccessible(true);
		// Each row pairs a label with a part, so a failing assertNotNull names the missing part
		// and the printout shows the class set up for each.
		Object[][] parts = {
			{ "Utilities", featurePack.getUtilities() },
			{ "GooglePlay", featurePack.getGooglePlay() },
			{ "GoogleAccount", featurePack.getGoogleAccount() },
			{ "Firebase", firebase.get(featurePack) },
			{ "InternalBrowser", featurePack.getInternalBrowser() },
			{ "SparkPromo", sparkPromo },
			{ "Kernel", Kernel.getInstance() },
			{ "Google Play store", sparkPromo.getGooglePlayStore() },
			{ "Push", sparkPromo.getPush() },
			{ "App invite", sparkPromo.getAppInvite() },
		};
		System.out.println("FeaturePack set up on " + featurePack.getActivity().getClass().getName() + ":");
		for (Object[] part : parts) {
			System.out.println("  " + part[0] + ": " + part[1].getClass().getName());
			assertNotNull(part[0].toString(), part[1]);
		}
	}

	@Test
	public void gameActivityForwardsResultsAndLifecycle() {
		ActivityController<GameActivity> controller = startFromLauncher();
		GameActivity game = controller.get();

		game.onRequestPermissionsResult(7, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		game.onActivityResult(1150, Activity.RESULT_CANCELED, new Intent());
		ShadowLooper.idleMainLooper();
		// Both calls reached the engine in call order: first the permission result with code 7 and
		// grant 0, then the cancelled result for request 1150, reported as sign-in error code 2.
		assertEquals("[permissions 7 0, sign-in 2]", engine.toString());

		// Once the activity is destroyed, all three getInstance calls must return null, so a later
		// activity starts from no instances.
		controller.pause().stop().destroy();
		assertNull(FeaturePack.getInstance());
		assertNull(Kernel.getInstance());
		assertNull(SparkPromo.getInstance());
	}
}
