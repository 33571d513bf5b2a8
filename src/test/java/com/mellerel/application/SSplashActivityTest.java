package com.mellerel.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.GameMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SSplashActivityTest {
	private static final String MAIN = "com.super.sdk.MAIN";

	private Application app;

	@Before
	public void setUp() {
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the splash until it finishes or asks for permissions; returns the drawables shown. */
	private List<String> playSplash(SSplashActivity activity) {
		List<String> shown = new ArrayList<String>();
		for (int step = 0; step < 600 && !activity.isFinishing()
				&& shadowOf(activity).getLastRequestedPermission() == null; step++) {
			String name = app.getResources().getResourceEntryName(
					shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(name)) {
				shown.add(name);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return shown;
	}

	@Test
	public void portraitLaunchShowsVerticalSplashThenStartsGame() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SSplashActivity.class.getName(), launch.getComponent().getClassName());
		SSplashActivity activity = Robolectric.buildActivity(SSplashActivity.class, launch).setup().get();

		assertEquals(Arrays.asList("super_splash_v_0", "super_splash_v_1"), playSplash(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MAIN, next.getAction());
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
		SharedPreferences user = app.getSharedPreferences("user", Context.MODE_PRIVATE);
		ActivityController<SSplashActivity> controller = Robolectric.buildActivity(SSplashActivity.class).setup();
		SSplashActivity activity = controller.get();
		assertTrue("without the flag a resume does nothing", activity.firstResume);

		user.edit().putBoolean("privacy_type", true).commit();
		controller.pause().resume();
		assertFalse("the flag is read again on each resume", activity.firstResume);

		// A later resume hands over only once the splash has ended and permissions are ready.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.splashStop = true;
		activity.permissionsReady = true;
		controller.pause().resume();
		assertEquals(MAIN, shadowOf(activity).getNextStartedActivity().getAction());

		SSplashActivity other = Robolectric.buildActivity(SSplashActivity.class).setup().get();
		other.onBackPressed();
		assertFalse(other.isFinishing());
	}
}
