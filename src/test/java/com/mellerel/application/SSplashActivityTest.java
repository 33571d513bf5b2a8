/*
 * Drives SSplashActivity under Robolectric from launch to handover and checks what it shows and
 * what it starts. setUp stores the privacy flag and pauses frames. playSplash then steps the main
 * looper 100 ms at a time and records each new drawable, until the activity finishes or asks for
 * permissions. The tests cover the portrait and landscape frame sequences and the privacy flag
 * being read on each resume. They also cover the start of the MAIN action once both the splash and
 * the permissions are done, and the dialog that follows a denial.
 */
package com.mellerel.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.GameMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SSplashActivityTest {
	/**
	 * Action of the intent the splash starts to hand over; the portrait test resolves it through
	 * the manifest to GameMainActivity.
	 */
	private static final String MAIN = "com.super.sdk.MAIN";
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Application app;
	private SharedPreferences user;

	@Before
	public void setUp() {
		// With frames paused, the splash's animation moves only as simulated time is advanced, so
		// each step in playSplash is a known 100 ms.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
		// The user has agreed to the privacy terms, which the SDK records in the "user" preferences.
		user = app.getSharedPreferences("user", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before any activity built later reads
		// it.
		user.edit().putBoolean("privacy_type", true).commit();
	}

	/** Runs the main looper and, with it, the frames that the paused choreographer holds back. */
	private static void advance() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the splash until it finishes or asks for permissions; returns the drawables shown. */
	private List<String> playSplash(SSplashActivity activity) {
		List<String> shown = new ArrayList<String>();
		// 600 steps of 100 ms cap a run at 60 simulated seconds. Stopping at the first recorded
		// permission request leaves the dialog for the test to answer.
		for (int step = 0; step < 600 && !activity.isFinishing()
				&& shadowOf(activity).getLastRequestedPermission() == null; step++) {
			String name = app.getResources().getResourceEntryName(
					shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
			// Consecutive repeats collapse, so a frame held over several steps is listed once; for
			// example v_0, v_0, v_1 gives [v_0, v_1].
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(name)) {
				shown.add(name);
			}
			advance();
		}
		return shown;
	}

	@Test
	public void portraitLaunchShowsVerticalSplashThenStartsGame() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms the manifest makes the splash the launcher entry.
		assertEquals(SSplashActivity.class.getName(), launch.getComponent().getClassName());
		shadowOf(app).grantPermissions(READ, WRITE);
		SSplashActivity activity = Robolectric.buildActivity(SSplashActivity.class, launch).setup().get();

		assertEquals(Arrays.asList("super_splash_v_0", "super_splash_v_1"), playSplash(activity));
		assertNull(shadowOf(activity).getLastRequestedPermission());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MAIN, next.getAction());
		// Resolving through the package manager checks that the manifest routes the MAIN action to
		// the engine's activity.
		assertEquals(GameMainActivity.class.getName(),
				app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLaunchShowsHorizontalSplash() {
		SSplashActivity activity = Robolectric.buildActivity(SSplashActivity.class).setup().get();
		assertEquals(Arrays.asList("super_splash_h_0", "super_splash_h_1"), playSplash(activity));
	}

	@Test
	public void resumeFollowsPrivacyFlagAndBackIsSwallowed() {
		// The flag is cleared before setup, so the first onResume sees it unset.
		user.edit().putBoolean("privacy_type", false).commit();
		ActivityController<SSplashActivity> controller = Robolectric.buildActivity(SSplashActivity.class).setup();
		SSplashActivity activity = controller.get();
		// firstResume is still true because that resume did nothing.
		assertTrue("without the flag a resume does nothing", activity.firstResume);
		assertNull("nor does a splash run", activity.imageView.getDrawable());
		activity.onBackPressed();
		assertFalse("back is swallowed", activity.isFinishing());

		user.edit().putBoolean("privacy_type", true).commit();
		// A pause and resume re-reads the now-set flag; firstResume turning false shows that this
		// resume was taken.
		controller.pause().resume();
		assertFalse("the flag is read again on each resume", activity.firstResume);

		// A later resume hands over only once the splash has ended and permissions are ready.
		controller.pause().resume();
		// Neither the splash nor the permissions are done yet, so nothing has been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Setting both fields directly stands for a finished splash and granted permissions
		// without playing the frames.
		activity.splashStop = true;
		activity.permissionsReady = true;
		controller.pause().resume();
		assertEquals(MAIN, shadowOf(activity).getNextStartedActivity().getAction());

		// A splash that ends while the screen is paused goes on at the next resume.
		shadowOf(app).grantPermissions(READ, WRITE);
		// Paused right after setup, the splash plays to its end while paused, and the handover
		// waits until resume.
		ActivityController<SSplashActivity> paused = Robolectric.buildActivity(SSplashActivity.class).setup().pause();
		playSplash(paused.get());
		assertFalse(paused.get().isFinishing());
		paused.resume();
		assertTrue(paused.get().isFinishing());
	}

	/** Launches with nothing granted and plays the splash up to the permission request. */
	private SSplashActivity launchUntilAsked() {
		SSplashActivity activity = Robolectric.buildActivity(SSplashActivity.class).setup().get();
		playSplash(activity);
		// The system's permission dialog is the activity started so far.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		return activity;
	}

	@Test
	public void asksForUngrantedPermissionsAndStartsGameWhenAllowed() {
		// With READ already held, the request should hold WRITE alone, so only missing permissions
		// are asked for.
		shadowOf(app).grantPermissions(READ);
		SSplashActivity activity = launchUntilAsked();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

		// One result per requested permission, in the same order as the request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(MAIN, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionShowsDialogToSettingsOrExit() {
		SSplashActivity activity = launchUntilAsked();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// With nothing granted, both permissions are asked for, READ before WRITE.
		assertArrayEquals(new String[] {READ, WRITE}, request.requestedPermissions);
		int denied = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {denied, denied});

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("【Game】"));
		// Equal first and last positions mean the shared name appears at most once, even though
		// two permissions map to it. The next line requires at least one, so together they require
		// exactly one.
		assertEquals(message, message.indexOf("存储"), message.lastIndexOf("存储"));
		assertTrue(message, message.contains("存储"));
		Button settings = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("去设置", settings.getText().toString());
		settings.performClick();
		// The click's follow-up work is queued on the main looper; advancing runs it before the
		// started intent is read.
		advance();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
		// A package: URI with this app's name targets its own details page in Settings.
		assertEquals("package:" + app.getPackageName(), next.getDataString());
		assertTrue(activity.isFinishing());

		// The second launch reuses the first request's code and permission list; denying only
		// WRITE is enough to bring the dialog up.
		SSplashActivity other = launchUntilAsked();
		other.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, denied});
		Button exit = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("退出游戏", exit.getText().toString());
		exit.performClick();
		advance();
		// Exit starts nothing and only finishes the activity.
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
	}
}
