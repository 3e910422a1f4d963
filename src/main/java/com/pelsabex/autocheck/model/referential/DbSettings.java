/*
 * Reads and writes key/value settings in the DBSettingsByName table through the shared
 * AutoCheckDatabase instance. Each reader asks for at most one row's SettingValue, returns it from
 * the first row the cursor yields, and closes the cursor in a finally block. A missing key gives
 * null, or false for the boolean reader. saveSetting looks for an existing row for the key and
 * user before deciding whether to update it or insert one, so a key is addressed by SettingKey
 * together with UserName.
 */
package com.pelsabex.autocheck.model.referential;

import android.content.ContentValues;
import android.database.Cursor;

import database.AutoCheckDatabase;

public class DbSettings {
	public static String getSetting(final String key) {
		final AutoCheckDatabase database = AutoCheckDatabase.getInstance();

		Cursor cursor = null;
		try {
			cursor = database.queryLimited("DBSettingsByName", 
					                       new String[] {"SettingValue"}, 
					                       "SettingKey = ?",
					                       new String[] {key}, 1);

			// The body returns on the first row, so the loop runs at most once; with no matching
			// row the method falls through to return null.
			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	public static String getUserSetting(final String key, final String userName) {
		final AutoCheckDatabase database = AutoCheckDatabase.getInstance();

		Cursor cursor = null;
		try {
			// The filter accepts either this user's row or the shared row with UserName NULL. The
			// query has no ordering, so when both exist, the value returned is whichever row the
			// database yields first.
			cursor = database.queryLimited("DBSettingsByName", 
					                       new String[] {"SettingValue"}, 
					                       "SettingKey = ? AND (UserName = ? OR UserName IS NULL)",
					                       new String[] {key, userName}, 1);

			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	/**
	 * Updates the matching row if one exists, otherwise inserts one. A null or empty userName
	 * addresses the shared row where UserName IS NULL. The insert stores a null or empty userName
	 * as NULL, and any other userName exactly as passed.
	 */
	public static void saveSetting(final String key, final String value, final String userName) {
		final AutoCheckDatabase database = AutoCheckDatabase.getInstance();
		
		// Only SettingValue goes into the update set, so an update leaves the row's key and user
		// columns as they are; newValues carries all three columns for an insert.
		final ContentValues values = new ContentValues();
		values.put("SettingValue", value);
		
		final ContentValues newValues = new ContentValues();
		newValues.put("SettingKey", key);
		newValues.put("SettingValue", value);
        newValues.put("UserName", (userName == null || userName.isEmpty()) ? null : userName);
		
		Cursor cursor = null;
		
		try {
			// The two branches differ in the filter because "UserName = ?" can never match a NULL
			// column in SQL, so the shared row must be found with "IS NULL" instead.
			if (userName != null && userName.isEmpty() == false) {
				cursor = database.queryLimited("DBSettingsByName", 
	                    new String[] {"SettingValue"}, 
	                    "SettingKey = ? AND UserName = ?",
	                    new String[] {key, userName}, 1);
				
				// moveToNext returning true only shows that a row exists; the row's value is not
				// read.
				if (cursor.moveToNext()) {
					database.updateRowsArray("DBSettingsByName", values, "SettingKey = ? AND UserName = ?", new String[]{key, userName});
				} else {
					database.insertRowInstance("DBSettingsByName", newValues);
				}
			} else {
				cursor = database.queryLimited("DBSettingsByName", 
	                    new String[] {"SettingValue"}, 
	                    "SettingKey = ? AND UserName IS NULL",
	                    new String[] {key}, 1);
				
				if (cursor.moveToNext()) {
					database.updateRowsArray("DBSettingsByName", values, "SettingKey = ? AND UserName IS NULL", new String[]{key});
				} else {
					database.insertRowInstance("DBSettingsByName", newValues);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static Boolean getBooleanSetting(final String key) {
		final AutoCheckDatabase database = AutoCheckDatabase.getInstance();

		Cursor cursor = null;
		try {
			cursor = database.queryLimited("DBSettingsByName", 
					                       new String[] {"SettingValue"}, 
					                       "SettingKey = ?",
					                       new String[] {key}, 1);

			while (cursor.moveToNext()) {
				// Only the exact text "1" gives true; for example "0", "true" or "yes" all give
				// false.
				return cursor.getString(0).equals("1");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// A key with no row reads as false, the same as a stored value other than "1".
		return false;
	}
}
