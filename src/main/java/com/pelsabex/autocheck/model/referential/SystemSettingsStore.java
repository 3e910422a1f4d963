/*
 * Reads and writes rows of a SystemSettings table, each keyed by KeyField and holding a text
 * Value, a DisplayName and a Section. Each getter runs one parameterized query through
 * AutoCheckDatabase.safeRawQuery, reads only the first matching row, closes its cursor in a
 * finally block and falls back to the caller's default when no row matches. getSectionSettings
 * collects all rows of a section into a map, and setSetting updates a key's row or inserts one. No
 * state is kept between calls.
 */
package com.pelsabex.autocheck.model.referential;

import android.content.ContentValues;
import android.database.Cursor;

import collection.KeyValueMap;
import database.AutoCheckDatabase;
import app.util.StringUtils;

public class SystemSettingsStore {
	public static boolean getBooleanSetting(String sKey, boolean bDefaultValue) {
		Cursor curs = null;

		try {
			curs = AutoCheckDatabase.safeRawQuery("SELECT Value FROM SystemSettings WHERE KeyField = ?", new String[]{sKey});

			// Only "1" and, ignoring case, "true" or "yes" count as true, so "Yes" gives true
			// while "0" or "on" gives false.
			if (curs.moveToNext()) {
				String sValue = curs.getString(0);

				// A stored null value counts as false, not as missing
				return sValue != null && (sValue.equals("1") || sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes"));
			}
	 	} finally {
	 		if (curs != null)
	 			curs.close();
	 	}
	 			
		return bDefaultValue;
	}

	public static String getDisplayName(String sKey, String sDefaultDisplayName) {
		Cursor curs = null;

		try {
			curs = AutoCheckDatabase.safeRawQuery("SELECT DisplayName FROM SystemSettings WHERE KeyField = ?", new String[]{sKey});

			if (curs.moveToNext()) {
				// A stored null DisplayName is returned as is; the default applies only when the
				// key has no row.
				return curs.getString(0);
			}
	 	} finally {
	 		if (curs != null)
	 			curs.close();
	 	}
		
		return sDefaultDisplayName;
	}

	public static int getIntSetting(String sKey, int nDefaultValue) {
		// An empty key returns the default without querying.
		if (StringUtils.isEmpty(sKey))
			return nDefaultValue;

		Cursor curs = null;

		try {
			curs = AutoCheckDatabase.safeRawQuery("SELECT Value FROM SystemSettings WHERE KeyField = ?", new String[]{sKey});

			if (curs.moveToNext()) {
				return Integer.parseInt(curs.getString(0));
			}
		} catch (Exception e1) {
			return nDefaultValue;
	 	} finally {
	 		if (curs != null)
	 			curs.close();
	 	}

		return nDefaultValue;
	}

	public static String getStringSetting(String sKey, String sDefaultValue) {
		Cursor curs = null;

		try {
			curs = AutoCheckDatabase.safeRawQuery("SELECT Value FROM SystemSettings WHERE KeyField = ?", new String[]{sKey});

			if (curs.moveToNext())
				return curs.getString(0);
		} finally {
			if (curs != null)
				curs.close();
		}

		return sDefaultValue;
	}

	public static KeyValueMap<String, String> getSectionSettings(String sSection) {
		KeyValueMap<String, String> oSettings = new KeyValueMap<String, String>();

		Cursor curs = null;
		try {
			curs = AutoCheckDatabase.safeRawQuery("SELECT Value, Keyfield FROM SystemSettings WHERE Section = ?", new String[]{sSection});

			while (curs.moveToNext()) {
				// Column 1 is the key and column 0 the value, in the order the SELECT lists them.
				oSettings.put(curs.getString(1), curs.getString(0));
			}
		} finally {
			if (curs != null)
				curs.close();
		}

		return oSettings;
	}

	/**
	 * The value comes first and the key second, the reverse of the getters' argument order.
	 */
	public static void setSetting(String sValue, String sKey) {
		if (StringUtils.isEmpty(sKey))
			return;
					
		Cursor curs = null;
		
		try {
			// Null and empty values are both stored as an empty string.
			if (StringUtils.isEmpty(sValue))
				sValue = "";
			
			curs = AutoCheckDatabase.safeRawQuery("SELECT * FROM SystemSettings WHERE KeyField = ?", new String[]{sKey.toString()});
	
			if (curs.moveToNext()) {
				AutoCheckDatabase dbInstance = AutoCheckDatabase.getInstance();
	 			ContentValues values = new ContentValues();
	 			values.put("Value", sValue);
	 			// Quotes in the key are doubled so the literal stays intact
	 			dbInstance.updateRow("SystemSettings", values, String.format("KeyField = '%s'", sKey.replace("'", "''")));
			} else {
				// New rows go into Section "ApplicationSettings", so getSectionSettings with that
				// name returns them.
				AutoCheckDatabase dbInstance = AutoCheckDatabase.getInstance();
	 			ContentValues values = new ContentValues();
	 			values.put("KeyField", sKey);
	 			values.put("Value", sValue);
	 			values.put("Application", "AutoCheck");
	 			values.put("Section", "ApplicationSettings");
	 	        dbInstance.insertRowInstance("SystemSettings", values);
			}
		} finally {
			if (curs != null)
				curs.close();
		}
	}
}
