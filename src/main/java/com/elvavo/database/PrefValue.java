package com.elvavo.database;

/**
 * Typed view of one SettingDb key. Getters fall back to the default when the value is missing or
 * doesn't parse.
 */
public class PrefValue {
	private final String key;

	public PrefValue(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getString() {
		return getStringOrDefault(null);
	}

	public String getStringOrDefault(String def) {
		String value = SettingDb.getString(key);
		return value != null ? value : def;
	}

	public boolean getBoolean() {
		return getBooleanOrDefault(false);
	}

	public boolean getBooleanOrDefault(boolean def) {
		return SettingDb.getBoolean(key, def);
	}

	public int getInt() {
		return getIntOrDefault(0);
	}

	/**
	 * A value that doesn't parse gives the default. For example, "1.0" or "abc" gives def, not 1.
	 */
	public int getIntOrDefault(int def) {
		int value = def;
		String txt = getString();
		if (txt != null) {
			try {
				value = Integer.parseInt(txt);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public long getLong() {
		return getLongOrDefault(0);
	}

	public long getLongOrDefault(long def) {
		long value = def;
		String txt = getString();
		if (txt != null) {
			try {
				value = Long.parseLong(txt);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public double getDouble() {
		return getDoubleOrDefault(0);
	}

	public double getDoubleOrDefault(double def) {
		double value = def;
		String txt = getString();
		if (txt != null) {
			try {
				value = Double.parseDouble(txt);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public void setString(String value) {
		SettingDb.putString(key, value);
	}

	public void setInt(int value) {
		SettingDb.putInt(key, value);
	}

	public void setLong(long value) {
		SettingDb.putLong(key, value);
	}

	public void setBoolean(boolean value) {
		SettingDb.putBoolean(key, value);
	}

	public void setDouble(double value) {
		// Stored as text, such as 0.1 as "0.1", and read back by getDoubleOrDefault.
		SettingDb.putString(key, String.valueOf(value));
	}
}
