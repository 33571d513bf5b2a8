/*
 * Drives DualPreferences through a put, a removal and one commit, then prints the values read
 * back, the external folder's listing and the raw properties text of its file. It then constructs
 * twice more around emptying the internal side. This shows the external copy being read back into
 * a new instance.
 */
package com.ta.utdid2.storage;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An example of DualPreferences under Robolectric with external storage mounted. Not a test; run
 * it with {@code mvn -q test -Dtest=DualPreferencesExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DualPreferencesExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		DualPreferences prefs = new DualPreferences(app, "example", "settings", false, false);
		prefs.putString("user", "alice");
		prefs.putString("token", "abc");
		// The removal is still pending alongside the put, so the token print shows how a key
		// removed before commit reads.
		prefs.remove("token");
		System.out.println("put user and token, removed token, commit: " + prefs.commit());
		System.out.println("user = \"" + prefs.getString("user") + "\", token = \"" + prefs.getString("token") + "\"");

		File folder = new File(Environment.getExternalStorageDirectory(), "example");
		System.out.println("external folder " + folder + " holds " + Arrays.toString(folder.list()) + ":");
		// The file is PrefsStore's properties text, with each value prefixed by its type letter.
		System.out.println(new String(Files.readAllBytes(new File(folder, "settings").toPath()), "UTF-8"));

		// At the next start the internal side holds the newer "t" and is mirrored out whole.
		new DualPreferences(app, "example", "settings", false, false);
		// clear plus commit empties the internal set, including its time key "t".
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
		System.out.println("internal side emptied: " + app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());
		// Only a fresh construction brings the external copy back; the instance made above read
		// the internal side before it was emptied.
		DualPreferences restored = new DualPreferences(app, "example", "settings", false, false);
		System.out.println("a new DualPreferences reads user = \"" + restored.getString("user") + "\" back from the external side");
	}
}
