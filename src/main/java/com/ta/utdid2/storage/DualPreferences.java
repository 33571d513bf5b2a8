/*
 * Keeps one named preferences set in two copies, an internal SharedPreferences file and a
 * PrefsStore in a directory on external storage, and keeps them in step by copying the whole set.
 * The constructor reads the storage state, opens the external copy when it can, and picks which
 * copy overwrites the other by comparing timestamps: "t" in single-process mode and "t2" in
 * multi-process mode. It may then stamp "t2". putString and remove queue edits in both editors
 * through prepareEditors. commit writes them, stamps "t" in single-process mode, and fetches the
 * stores again. getString prefers a non-empty internal value and falls back to the external one.
 */
package com.ta.utdid2.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.core.utils.StringUtils;

import java.io.File;
import java.util.Map;

public class DualPreferences {
	private Context mContext = null;
	private SharedPreferences internalPrefs = null;
	private PrefsStore externalStore = null;
	private boolean primary = false;
	private SharedPreferences.Editor internalEditor = null;
	private PrefsStore.PrefsEditor externalEditor = null;
	private String externalDir;
	/**
	 * These storage flags are set once from the storage state at construction; only
	 * externalWritable controls whether an external editor is created.
	 */
	private boolean externalWritable = false;
	private boolean externalReadable = false;
	private FileStore fileStore = null;
	private String prefsName;
	/**
	 * Selects which timestamp key decides the copy direction, and stops commit from stamping "t".
	 */
	private boolean multiProcess;
	
	public DualPreferences(Context context, String externalDir, String prefsName, boolean primary, boolean multiProcess) {
		this.primary = primary;
		this.multiProcess = multiProcess;
		long intTime = 0L;
		this.prefsName = prefsName;
		this.externalDir = externalDir;
		this.mContext = context;

		if ( this.mContext != null ) {
			this.internalPrefs = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
			// Time of the last single-process commit; it stays 0 when the key is missing or the
			// context is null.
			intTime = this.internalPrefs.getLong("t", 0L);
		}
		long extTime = 0L;
		String state = null;

		try {
			state = Environment.getExternalStorageState();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// "mounted" means read-write and "mounted_ro" means read-only; any other or empty state
		// means neither.
		if ( StringUtils.isEmpty(state) ) {
			this.externalWritable = false;
			this.externalReadable = false;
		} else if ( state.equals("mounted") ) {
			this.externalWritable = true;
			this.externalReadable = true;
		} else if ( state.equals("mounted_ro") ) {
			this.externalReadable = true;
			this.externalWritable = false;
		} else {
			this.externalWritable = false;
			this.externalReadable = false;
		}

		if ( (this.externalReadable || this.externalWritable) && this.mContext != null && !StringUtils.isEmpty(this.externalDir) ) {
			this.fileStore = this.openFileStore(this.externalDir);
		}
		try {
			if ( this.fileStore != null ) {
				this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
				extTime = this.externalStore.getLong("t", 0L);
				// The copy with the larger "t" overwrites the other, and a tie copies internal to
				// external. For example, intTime 2000 and extTime 1000 copy internal to external
				// and then fetch the store again.
				if ( !this.multiProcess ) {
					if ( intTime > extTime ) {
						this.copyToExternal(this.internalPrefs, this.externalStore);
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if ( intTime < extTime ) {
						this.copyToInternal(this.externalStore, this.internalPrefs);
						this.internalPrefs = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if (intTime == extTime) {
						this.copyToExternal(this.internalPrefs, this.externalStore);
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					}
				} else {
					// From here on, both variables hold "t2", with 0 meaning unset. When exactly
					// one side is 0, the nonzero side overwrites the other; for example, internal
					// 0 and external 500 copy external to internal. A tie copies internal to
					// external.
					intTime = this.internalPrefs.getLong("t2", 0L);
					extTime = this.externalStore.getLong("t2", 0L);

					if ( intTime < extTime && intTime > 0L ) {
						this.copyToExternal(this.internalPrefs, this.externalStore);
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if ( intTime > extTime && extTime > 0L) {
						this.copyToInternal(this.externalStore, this.internalPrefs);
						this.internalPrefs = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if ( intTime == 0L && extTime > 0L ) {
						this.copyToInternal(this.externalStore, this.internalPrefs);
						this.internalPrefs = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if ( extTime == 0L && intTime > 0L ) {
						this.copyToExternal(this.internalPrefs, this.externalStore);
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					} else if ( intTime == extTime ) {
						this.copyToExternal(this.internalPrefs, this.externalStore);
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					}
				}
				
			}
		} catch ( Exception e ) {

		}

		// Single-process mode stamps "t2" whenever the timestamps differed or both were 0;
		// multi-process mode stamps only when both "t2" values were 0. So in multi-process mode, a
		// "t2" that is already set is kept by later instances.
		if ( intTime != extTime || (intTime == 0L && extTime == 0L) ) {
			long curTime = System.currentTimeMillis();
			if ( !this.multiProcess || ( this.multiProcess && intTime == 0L && extTime == 0L ) ) {	
				SharedPreferences.Editor editor;
				if ( this.internalPrefs != null ) {
					editor = this.internalPrefs.edit();
					editor.putLong("t2", curTime);
					editor.commit();
				}
				if ( this.externalStore != null ) {
					try {
						PrefsStore.PrefsEditor extEditor = this.externalStore.edit();
						extEditor.putLong("t2", curTime);
						extEditor.commit();
					} catch ( Exception e ) {

					}
				}
			}
		}
	}

	private FileStore openFileStore(String extDir) {
		FileStore fStore = null;
		File dir = this.getExternalDir(extDir);
		if ( dir != null ) {
			// Also stores the result in fileStore, which commit uses later to fetch the store
			// again.
			fStore = this.fileStore = new FileStore(dir.getAbsolutePath());
			return fStore;
		} else {
			return null;
		}
	}

	private File getExternalDir(String extDir) {
		File extDirFile = Environment.getExternalStorageDirectory();
		if ( extDirFile != null ) {
			// The directory is the external storage root, a separator, and extDir; it is created
			// when missing.
			extDirFile = new File(String.format("%s%s%s", extDirFile.getAbsolutePath(), File.separator, extDir));
			if ( !extDirFile.exists() ) {
				extDirFile.mkdirs();
			}
			return extDirFile;
		} else {
			return null;
		}
	}

	/**
	 * Clears the external copy, then copies every String, Integer, Long, Float or Boolean entry;
	 * entries of other types are dropped. The "t" and "t2" entries are copied too, so the
	 * timestamps move with the data.
	 */
	private void copyToExternal(SharedPreferences intPref, PrefsStore extPrefStore) {
		if ( intPref != null && extPrefStore != null ) {
		PrefsStore.PrefsEditor extEditor = extPrefStore.edit();
		if ( extEditor != null ) {
			extEditor.clear();
			Map<String, ?> entries = intPref.getAll();
			for ( Map.Entry<String, ?> entry : entries.entrySet() ) {
				String name = entry.getKey();
				Object obj = entry.getValue();
				if ( obj instanceof String ) {
					extEditor.putString(name, (String)obj);
				} else if ( obj instanceof Integer ) {
					extEditor.putInt(name, (Integer)obj);
				} else if ( obj instanceof Long ) {
					extEditor.putLong(name, (Long)obj);
				} else if ( obj instanceof Float ) {
					extEditor.putFloat(name, (Float)obj);
				} else if ( obj instanceof Boolean ) {
					extEditor.putBoolean(name, (Boolean)obj);
				}
			}

			extEditor.commit();
		}
		}
	}

	/**
	 * The same whole-set copy in the other direction, replacing all internal entries.
	 */
	private void copyToInternal(PrefsStore extPrefStore, SharedPreferences intPref) {
		if ( extPrefStore != null && intPref != null ) {
		SharedPreferences.Editor intEditor = intPref.edit();
		if ( intEditor != null ) {
			intEditor.clear();
			Map<String, ?> entries = extPrefStore.getAll();
			for ( Map.Entry<String, ?> entry : entries.entrySet() ) {
				String name = entry.getKey();
				Object obj = entry.getValue();
				if ( obj instanceof String ) {
					intEditor.putString(name, (String)obj);
				} else if ( obj instanceof Integer ) {
					intEditor.putInt(name, (Integer)obj);
				} else if ( obj instanceof Long ) {
					intEditor.putLong(name, (Long)obj);
				} else if ( obj instanceof Float ) {
					intEditor.putFloat(name, (Float)obj);
				} else if ( obj instanceof Boolean ) {
					intEditor.putBoolean(name, (Boolean)obj);
				}
			}

			intEditor.commit();
		}
		}
	}

	/**
	 * Returns false both when no external store exists and when it is invalid. An invalid store
	 * triggers commit(), which writes the pending edits and fetches the store again.
	 */
	private boolean commitExternal() {
		if ( this.externalStore != null ) {
			boolean ret = this.externalStore.isValid();
			if ( !ret ) {
				this.commit();
			}
			return ret;
		} else {
			return false;
		}
	}

	/**
	 * Editors are created once and kept across commits. The external editor is made only when
	 * storage was writable at construction and a store exists.
	 */
	private void prepareEditors() {
		if ( this.internalEditor == null && this.internalPrefs != null ) {
			this.internalEditor = this.internalPrefs.edit();
		}
		if ( this.externalWritable && this.externalEditor == null && this.externalStore != null ) {
			this.externalEditor = this.externalStore.edit();
		}
		this.commitExternal();
	}

	public void putString(String name, String val) {
		// Empty names and the reserved "t" key are ignored. Each edit is queued in both editors,
		// and nothing is written until commit.
		if ( !StringUtils.isEmpty(name) && !name.equals("t") ) {
			this.prepareEditors();
			if ( this.internalEditor != null ) {
				this.internalEditor.putString(name, val);
			}
			if ( this.externalEditor != null ) {
				this.externalEditor.putString(name, val);
			}
		}
	}
	
	public void remove(String name) {
		if ( !StringUtils.isEmpty(name) && !name.equals("t") ) {
			this.prepareEditors();
			if ( this.internalEditor != null ) {
				this.internalEditor.remove(name);
			}
			if ( this.externalEditor != null ) {
				this.externalEditor.remove(name);
			}
		}
	}

	public boolean commit() {
		long curTime = System.currentTimeMillis();
		boolean ret = true;
		if ( this.internalEditor != null ) {
			if ( !this.multiProcess && this.internalPrefs != null ) {
				this.internalEditor.putLong("t", curTime);
			}
			// The returned value starts as the result of the internal commit.
			ret = this.internalEditor.commit();
		}

		if ( this.internalPrefs != null && this.mContext != null ) {
			this.internalPrefs = this.mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		}

		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch ( Exception e ) {
			e.printStackTrace();
			state = null;
		}

		if ( !StringUtils.isEmpty(state) ) {
			// The external result counts only while storage is mounted read-write; a failed
			// external commit turns the return value false even when the internal commit
			// succeeded.
			if ( state.equals("mounted") ) {
				// When the external store first becomes available here, it is filled by a
				// whole-set copy. In multi-process mode an external set that already has a t2 is
				// copied over internal instead. A fresh editor replaces the old one and its
				// pending edits.
				if ( this.externalStore == null ) {
					FileStore fStore = this.openFileStore(this.externalDir);
					if ( fStore != null ) {
						this.externalStore = fStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
						if ( !this.multiProcess || this.externalStore.getLong("t2", 0L) == 0L ) {
							this.copyToExternal(this.internalPrefs, this.externalStore);
						} else {
							this.copyToInternal(this.externalStore, this.internalPrefs);
						}
						this.externalEditor = this.externalStore.edit();
					}
				} else if ( this.externalEditor != null ) {
					if ( !this.externalEditor.commit() ) {
						ret = false;
					}
				}
			}
			// The external store is fetched again through fileStore when storage is mounted, or
			// when it is read-only and a store is already open.
			if ( state.equals("mounted") || (state.equals("mounted_ro") && this.externalStore != null) ) {
				try {
					if ( this.fileStore != null ) {
						this.externalStore = this.fileStore.getPreferences(this.prefsName, Context.MODE_PRIVATE);
					}
				} catch ( Exception e1 ) {

				}
			}
		}

		return ret;
	}

	/**
	 * Returns "" both for a missing key and for an empty value. For example, internal "" and
	 * external "abc" return "abc"; without an external store, the result is "".
	 */
	public String getString(String name) {
		this.commitExternal();
		String val;
		if ( this.internalPrefs != null ) {
			val = this.internalPrefs.getString(name, "");
			if ( !StringUtils.isEmpty(val) ) {
				return val;
			}
		}

		if ( this.externalStore != null ) {
			val = this.externalStore.getString(name, "");
			return val;
		} else {
			return "";
		}
	}
}
