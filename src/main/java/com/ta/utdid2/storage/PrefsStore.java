package com.ta.utdid2.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One preference set as its file held it when the store was made. The file is a properties file in
 * which each value follows the first letter of its type (S, I, L, F or B), so String, Integer,
 * Long, Float and Boolean values keep their types.
 */
public class PrefsStore {
	private File file;
	private Map<String, Object> values;

	PrefsStore(File file) {
		this.file = file;
		this.values = read(file);
	}

	public long getLong(String key, long defValue) {
		Long value = (Long) this.values.get(key);
		return value != null ? value : defValue;
	}

	public String getString(String key, String defValue) {
		String value = (String) this.values.get(key);
		return value != null ? value : defValue;
	}

	public Map<String, ?> getAll() {
		return new HashMap<String, Object>(this.values);
	}

	public PrefsEditor edit() {
		return new PrefsEditor();
	}

	/**Whether the store's file is still there.*/
	public boolean isValid() {
		return this.file.exists();
	}

	/**A missing or unreadable file holds nothing.*/
	private static Map<String, Object> read(File file) {
		Map<String, Object> values = new HashMap<String, Object>();
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			return values;
		}
		for (String key : properties.stringPropertyNames()) {
			String text = properties.getProperty(key);
			String value = text.substring(1);
			switch (text.charAt(0)) {
			case 'S': values.put(key, value); break;
			case 'I': values.put(key, Integer.valueOf(value)); break;
			case 'L': values.put(key, Long.valueOf(value)); break;
			case 'F': values.put(key, Float.valueOf(value)); break;
			case 'B': values.put(key, Boolean.valueOf(value)); break;
			}
		}
		return values;
	}

	/**
	 * Collects edits until commit, which applies them, after a clear where one was asked, to what
	 * the file holds at that moment, and then starts afresh.
	 */
	public class PrefsEditor {
		/**A null value removes the key.*/
		private Map<String, Object> changes = new HashMap<String, Object>();
		private boolean clear = false;

		public void putString(String key, String value) {
			this.changes.put(key, value);
		}

		public void putInt(String key, int value) {
			this.changes.put(key, value);
		}

		public void putLong(String key, long value) {
			this.changes.put(key, value);
		}

		public void putFloat(String key, float value) {
			this.changes.put(key, value);
		}

		public void putBoolean(String key, boolean value) {
			this.changes.put(key, value);
		}

		public void remove(String key) {
			this.changes.put(key, null);
		}

		public void clear() {
			this.clear = true;
		}

		/**Returns false when the file cannot be written.*/
		public boolean commit() {
			Map<String, Object> values = this.clear ? new HashMap<String, Object>() : read(file);
			for (Map.Entry<String, Object> change : this.changes.entrySet()) {
				if (change.getValue() == null) {
					values.remove(change.getKey());
				} else {
					values.put(change.getKey(), change.getValue());
				}
			}
			this.changes.clear();
			this.clear = false;
			Properties properties = new Properties();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				Object value = entry.getValue();
				properties.setProperty(entry.getKey(), value.getClass().getSimpleName().charAt(0) + String.valueOf(value));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				properties.store(out, null);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
