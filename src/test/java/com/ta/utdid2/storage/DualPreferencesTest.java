/*
 * Checks how DualPreferences keeps an app's internal SharedPreferences and a PrefsStore file on
 * external storage in step. The tests cover commit reaching both sides and which side wins at
 * construction by its time key, in single- and multi-process modes. They also cover reads falling
 * back to the external side and storage that is mounted only by commit time.
 */
package com.ta.utdid2.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DualPreferencesTest {
	private static final String DIR = "mirror";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A PrefsStore snapshots its file when created, so a new one is opened for each check to see
	 * the last commit.
	 */
	private PrefsStore external(String set) {
		return new FileStore(new File(Environment.getExternalStorageDirectory(), DIR).getPath()).getPreferences(set, Context.MODE_PRIVATE);
	}

	@Test
	public void putRemoveAndCommitReachBothSides() {
		SharedPreferences internal = app.getSharedPreferences("set", Context.MODE_PRIVATE);
		DualPreferences prefs = new DualPreferences(app, DIR, "set", false, false);
		long before = System.currentTimeMillis();
		prefs.putString("a", "1");
		prefs.putString("b", "2");
		prefs.putString("t", "ignored");
		prefs.putString("", "ignored");
		assertTrue(prefs.commit());

		assertEquals("1", internal.getString("a", null));
		assertEquals("2", external("set").getString("b", null));
		// before is taken ahead of commit, so the stamp written at commit is at least that time.
		assertTrue(internal.getLong("t", 0L) >= before);
		assertFalse(external("set").getAll().containsKey("t"));
		assertFalse(internal.contains("") || external("set").getAll().containsKey(""));

		prefs.remove("a");
		prefs.commit();
		assertFalse(internal.contains("a") || external("set").getAll().containsKey("a"));
		assertEquals("2", external("set").getString("b", null));
	}

	/**
	 * Writes "v" = "int" and the internal time inside, "v" = "ext" and the external time outside,
	 * constructs, and returns the value that both sides then hold.
	 */
	private String winner(String set, String timeKey, long internalTime, long externalTime, boolean multiProcess) {
		// The internal side is written through SharedPreferences; the external side through a
		// PrefsEditor commit, which rewrites the file.
		app.getSharedPreferences(set, Context.MODE_PRIVATE).edit().putLong(timeKey, internalTime).putString("v", "int").commit();
		PrefsStore.PrefsEditor editor = external(set).edit();
		editor.putLong(timeKey, externalTime);
		editor.putString("v", "ext");
		editor.commit();
		new DualPreferences(app, DIR, set, false, multiProcess);
		String value = app.getSharedPreferences(set, Context.MODE_PRIVATE).getString("v", null);
		assertEquals(value, external(set).getString("v", null));
		// The time travels with the set and stays a Long.
		assertEquals(value.equals("int") ? internalTime : externalTime, app.getSharedPreferences(set, Context.MODE_PRIVATE).getLong(timeKey, -1L));
		return value;
	}

	@Test
	public void singleProcessNewerTWinsAndTieGoesToInternal() {
		// In single-process mode the larger "t" wins, for example 2000 over 1000; equal times go
		// to the internal side.
		assertEquals("int", winner("s1", "t", 2000L, 1000L, false));
		assertEquals("ext", winner("s2", "t", 1000L, 2000L, false));
		assertEquals("int", winner("s3", "t", 1000L, 1000L, false));
	}

	@Test
	public void multiProcessSmallerNonzeroT2Wins() {
		// In multi-process mode the smaller "t2" wins, but 0 loses to any value: 0 against 100
		// gives the external side, and 100 against 0 gives the internal side.
		assertEquals("int", winner("m1", "t2", 100L, 200L, true));
		assertEquals("ext", winner("m2", "t2", 200L, 100L, true));
		assertEquals("ext", winner("m3", "t2", 0L, 100L, true));
		assertEquals("int", winner("m4", "t2", 100L, 0L, true));
	}

	@Test
	public void getStringFallsBackToExternalWhenInternalIsEmpty() {
		DualPreferences prefs = new DualPreferences(app, DIR, "read", false, false);
		prefs.putString("v", "both");
		prefs.commit();
		SharedPreferences internal = app.getSharedPreferences("read", Context.MODE_PRIVATE);
		internal.edit().putString("v", "inside").commit();
		assertEquals("inside", prefs.getString("v"));
		// An empty internal value counts as missing, so the external "both" is returned.
		internal.edit().putString("v", "").commit();
		assertEquals("both", prefs.getString("v"));
	}

	@Test
	public void storageMountedAtCommitGetsTheWholeSet() {
		for (boolean multiProcess : new boolean[] {false, true}) {
			String set = "late" + multiProcess;
			app.getSharedPreferences(set, Context.MODE_PRIVATE).edit().putString("old", "x").commit();
			// With storage removed at construction nothing can be mirrored then. Mounting before
			// commit has commit write the whole set, including "old" from before.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			DualPreferences prefs = new DualPreferences(app, DIR, set, false, multiProcess);
			prefs.putString("new", "y");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			prefs.commit();
			assertEquals("x", external(set).getString("old", null));
			assertEquals("y", external(set).getString("new", null));
			assertEquals("y", prefs.getString("new"));
		}
	}
}
