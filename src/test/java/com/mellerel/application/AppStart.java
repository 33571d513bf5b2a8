package com.mellerel.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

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
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SSplashActivity splash = (SSplashActivity) start(app, launch);
		Intent next = null;
		int shownId = 0;
		for (int step = 0; next == null && step < 600; step++) {
			Drawable drawable = splash.imageView.getDrawable();
			if (splash.imageView.getVisibility() == View.VISIBLE && drawable != null
					&& shadowOf(drawable).getCreatedFromResId() != shownId) {
				shownId = shadowOf(drawable).getCreatedFromResId();
				System.out.println("splash shows " + app.getResources().getResourceEntryName(shownId));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("the splash started nothing");
			return;
		}
		Activity front = start(app, next);
		System.out.println("in front: " + front.getClass().getName() + " (splash finished: " + splash.isFinishing() + ")");
	}

	private static Activity start(Application app, Intent intent) throws ClassNotFoundException {
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}
}
