/*
 * Stores string key-value settings, one row per key, and offers static put and get helpers that
 * turn typed values into text and back. Each put finds or creates the row for its key through
 * SettingQueries, sets the value and saves it at once, and getString goes through the same lookup.
 * Booleans are written as 1 or 0. On reading, an integer is parsed first, with the words true and
 * false as a fallback.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SettingDb extends DbRecord {
	protected static final Map<String, SettingDb> instances = Maps.newConcurrentMap();
	public static final ElvavoTable table = ElvavoTable.Setting;
	private static final String tableName = table.getTableName();

	protected SettingDb() {
	}

	/**
	 * key is UNIQUE, so a second row with the same key is refused. There is no IF NOT EXISTS, so a
	 * repeat call fails, and the failure is logged.
	 */
	protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "key VARCHAR UNIQUE," +
                "value VARCHAR)";

        try {
            db.execSQL(sql);
            createKeyIndex(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBSetting", e);
        }
    }

	private static void createKeyIndex(SQLiteDatabase db) {
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "key"));
	}

	public void setSettingValue(String value) {
		setValue("value", value);
	}

	public String getSettingValue() {
		return readValue("value");
	}

	public void setKey(String value) {
		setValue("key", value);	
	}

	public String getKey() {
		return readValue("key");
	}
	
	// Statics
	public synchronized static long putString(@Nonnull String key, @Nullable String value) {
		// The method is synchronized on SettingDb.class, so two concurrent puts of a new key
		// cannot both find it missing and both create a row. It returns the row id after saving.
		RecordManager recordManager = new RecordManager();
		SettingDb setting = DatabaseFactory.SettingQueries.findOrCreateSetting(key, recordManager);
		setting.setSettingValue(value);
		recordManager.saveAll(true);
		return setting.getId();
	}
	
	public static long putInt(String key, int value) {
		return putString(key, String.valueOf(value));
	}

	public static long putLong(String key, long value) {
		return putString(key, String.valueOf(value));
	}

	public static long putDouble(String key, double value) {
		return putString(key, String.valueOf(value));
	}

	public static long putBoolean(String key, boolean value) {
		return putInt(key, (value ? 1 : 0));
	}

	/**
	 * Dispatches on the runtime type; any other type, and null, is ignored. This method returns 0
	 * in every case, not the row id that the typed puts give.
	 */
	public static long putObject(String key, Object item) {
		if (item instanceof String) {
			putString(key, (String)item);

		} else if (item instanceof Boolean) {
			putBoolean(key, (Boolean)item);

		} else if (item instanceof Integer) {
			putInt(key, (Integer)item);

		} else if (item instanceof Long) {
			putLong(key, (Long)item);

		} else if (item instanceof Double) {
			putDouble(key, (Double)item);
		}

		return 0;
	}

	/**
	 * The lookup uses a throwaway RecordManager that is never saved here.
	 */
	public static String getString(@Nonnull String key) {
		return DatabaseFactory.SettingQueries.findOrCreateSetting(key, new RecordManager()).getSettingValue();
	}

	/**
	 * For example, a stored "1" or "5" gives true and "0" gives false. A stored "true" fails
	 * integer parsing and falls back to Boolean.parseBoolean, which gives true, while "yes" gives
	 * false. A null stored value keeps the default. Any other exception is logged, and the default
	 * is returned.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		try {
			String value = null;
			
			try {
				value = getString(key);
				if (value != null) {
					defaultValue = Integer.parseInt(value) != 0;
				}
			} 
			catch (NumberFormatException nfe) {
				defaultValue = Boolean.parseBoolean(value);
			}

		} 
		catch (Exception e) {
			ElvavoLog.errorWithCause("ElvavoConnect", e.getMessage(), e);
		}
		
		return defaultValue;
	}
	
	/**
	 * Returns the setting value, not the key.
	 */
	public String getChatId() {
		return getSettingValue();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}
}
