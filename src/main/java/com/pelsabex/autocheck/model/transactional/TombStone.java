package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import database.AutoCheckDatabase;

import app.util.ErrorNotifier;
import app.util.AppException;

public class TombStone extends BaseEditableObject {

	public Boolean IsDirty;

	protected String TableName;

	protected String RecordGuid;

	/**
	 * Looks up the tombstone for one record of one table. Returns null when none matches, and only
	 * the first row when several do.
	 */
	public static TombStone getTombstone(String tableName, String recordGuid)
			throws AppException {
		Cursor appCursor = null;
		try {
			String sqlString = "SELECT * FROM Tombstone ";

			sqlString = sqlString
					+ "Where  (TableName = ? AND RecordGuid = ?) ";

			sqlString = sqlString + " LIMIT 1";

			appCursor = AutoCheckDatabase.safeRawQuery(sqlString,new String[] {tableName, recordGuid});

			TombStone appTombstone = null;

			if (appCursor.moveToFirst()) {

				appTombstone = new TombStone(false);
				appTombstone.populateObjectFromCursor(appCursor);

			}
			return appTombstone;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
	}

	/**
	 * Constructor for a Tombstone object. If a new <code>Tombstone</code> is to
	 * be created, dirty must be set to true else false
	 *
	 * @param dirty
	 *            <code>true if a new Tombstone is to created</code>
	 * @throws AppException
	 */
	public TombStone(boolean dirty) throws AppException {
		super(dirty);
		// Only a new tombstone is flagged dirty; rows loaded by getTombstone pass false.
		if (dirty)
			setIsDirty(true);
	}

	/***
	 * Returns the Table Name
	 * 
	 * @return Table Name
	 * @throws AppException
	 */
	public String getTableName() throws AppException {
		return (String) getValue("TableName");
	}

	/**
	 * Sets the Table Name
	 * 
	 * @param value
	 * @throws AppException
	 */
	public void setTableName(String value) throws AppException {
		setValue("TableName", value);
	}

	public String getRecordGuid() throws AppException {
		return (String) getValue("RecordGuid");
	}

	public void setRecordGuid(String value) throws AppException {
		setValue("RecordGuid", value);
	}

	@Override
	public String tableName() {
		return "Tombstone";
	}

	/**
	 * The key is the TableName and RecordGuid pair, the same pair getTombstone searches on, and
	 * both values go into the text as they are. On a read error the error is reported and null is
	 * returned.
	 */
	@Override
	public String updateWhereClause() {
		try {
			return String.format("TableName = '%s' AND RecordGuid = '%s'",
					this.getTableName(), this.getRecordGuid());
		} catch (AppException e) {
			ErrorNotifier.showError(e);
			return null;
		}
	}

}
