/*
 * A typed handle on one settings key stored through SettingDb. Reads fetch the stored text, or a
 * boolean, on every call and parse it to the requested type, falling back to the caller's default
 * when the value is absent or does not parse. Writes go to SettingDb's put methods. The short
 * methods at the end are aliases that forward to these accessors.
 */
package com.elvavo.database;

public class PrefValue {
	/**
	 * The key is the only state; values are never cached here.
	 */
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
		// A null from SettingDb means no value is stored; an empty string is returned as is.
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

	public int getIntOrDefault(int def) {
		int value = def;
		String txt = getString();
		if (txt != null) {
			try {
				// For example, "12" gives 12, while "12.5", "abc" or "3000000000" (out of int
				// range) throw and are caught, leaving def.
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
				// A text with a decimal point, such as "7.0", fails Long.parseLong and yields def.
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
		// Doubles are stored as text via String.valueOf, for example 0.5 as "0.5", which
		// getDoubleOrDefault parses back.
		SettingDb.putString(key, String.valueOf(value));
	}

	/*
	 * Other names under which the code calls the accessors above.
	 */

	public String key() {
		return getKey();
	}

	public String get() {
		return getString();
	}

	public String getValue() {
		return getString();
	}

	public String value() {
		return getString();
	}

	/**
	 * For keys that hold a JID, such as the current user.
	 */
	public String getJid() {
		return getString();
	}

	public String getCurrentUserToken() {
		return getString();
	}

	public String b() {
		return getString();
	}

	/**
	 * The get overloads are chosen by argument type: get(true) reads a boolean, get(5) an int and
	 * get(5L) a long.
	 */
	public boolean get(boolean def) {
		return getBooleanOrDefault(def);
	}

	public boolean getBoolean(boolean def) {
		return getBooleanOrDefault(def);
	}

	public boolean booleanValue(boolean def) {
		return getBooleanOrDefault(def);
	}

	public boolean isSynced(boolean def) {
		return getBooleanOrDefault(def);
	}

	public boolean a(boolean def) {
		return getBooleanOrDefault(def);
	}

	public boolean c() {
		return getBoolean();
	}

	public int get(int def) {
		return getIntOrDefault(def);
	}

	public int getInt(int def) {
		return getIntOrDefault(def);
	}

	public int getOrDefault(int def) {
		return getIntOrDefault(def);
	}

	public int getIntValue() {
		return getInt();
	}

	public long get(long def) {
		return getLongOrDefault(def);
	}

	public long getLong(long def) {
		return getLongOrDefault(def);
	}

	public void set(String value) {
		setString(value);
	}

	public void setValue(String value) {
		setString(value);
	}

	public void setStringValue(String value) {
		setString(value);
	}

	public void b(String value) {
		setString(value);
	}

	public void set(boolean value) {
		setBoolean(value);
	}

	public void setBooleanValue(boolean value) {
		setBoolean(value);
	}

	public void setSynced(boolean value) {
		setBoolean(value);
	}

	public void b(boolean value) {
		setBoolean(value);
	}

	public void set(int value) {
		setInt(value);
	}

	public void set(long value) {
		setLong(value);
	}

	public void setString(long value) {
		// This overload takes a long and stores it through setLong, not putString.
		setLong(value);
	}
}
