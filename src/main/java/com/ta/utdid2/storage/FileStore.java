package com.ta.utdid2.storage;

import java.io.File;

/**
 * A folder that holds preference sets, one file each, named after the set.
 */
public class FileStore {
	private File folder;

	public FileStore(String folderPath) {
		this.folder = new File(folderPath);
	}

	/**
	 * Returns what the set's file holds now; mode is accepted as with Context.getSharedPreferences
	 * and not used.
	 */
	public PrefsStore getPreferences(String name, int mode) {
		return new PrefsStore(new File(this.folder, name));
	}
}
