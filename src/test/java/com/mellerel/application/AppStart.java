package com.mellerel.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start under Robolectric, its Android host here: does the phone launcher's part and no
 * more. Not a test; run it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		// The user has agreed to the privacy terms; the SDK, which is not here, records that so.
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("privacy_type", true).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SSplashActivity splash = (SSplashActivity) start(app, launch);
		int shownId = 0;
		for (int step = 0; !splash.isFinishing() && step < 600; step++) {
			Drawable drawable = splash.imageView.getDrawable();
			if (splash.imageView.getVisibility() == View.VISIBLE && drawable != null
					&& shadowOf(drawable).getCreatedFromResId() != shownId) {
				shownId = shadowOf(drawable).getCreatedFromResId();
				System.out.println("splash shows " + app.getResources().getResourceEntryName(shownId));
			}
			// The system's permission dialog: the user taps Allow, and the splash finishes.
			PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
			if (request != null) {
				System.out.println("asks for " + Arrays.toString(request.requestedPermissions) + "; the user allows them");
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		if (!splash.isFinishing()) {
			System.out.println("the splash started nothing");
			return;
		}
		Activity front = start(app, shadowOf(splash).getNextStartedActivity());
		System.out.println("in front: " + front.getClass().getName());
	}

	private static Activity start(Application app, Intent intent) throws ClassNotFoundException {
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}
}
