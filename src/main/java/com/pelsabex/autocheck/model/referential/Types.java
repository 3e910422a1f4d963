/*
 * Reads one product type row by TypeID from the Types table and exposes its columns through cast
 * getters. The lookup copies the matching row into a new instance with populateObjectFromCursor
 * and closes the cursor in finally. It returns null when nothing matches.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

public class Types extends ReadOnlyBaseObject {

	/**
	 * TypeID.toString() throws NullPointerException on a null ID; LIMIT 1 keeps only one row.
	 */
	public static Types getTypes(Integer TypeID) {

		Cursor cur = null;
		
		try {
			cur = AutoCheckDatabase.safeRawQuery(
					"SELECT * FROM Types Where  (TypeID = ?)  LIMIT 1", new String[] { TypeID.toString() });
			if (cur.moveToNext()) {
				Types types = new Types();
				types.populateObjectFromCursor(cur);
				return types;
			}
		} finally {
			if (cur != null) 
				cur.close();
		}
		return null;		
	}


	/**
	 * The getters read values by column name through getValue, not from these fields, and cast
	 * them, so a stored value of another type throws ClassCastException.
	 */
	protected String Forms;
	protected Boolean InActive;
	protected Boolean IsDamageType;
	protected Integer Ordinal;
	protected String Sections;
	protected Integer TypeID;
	protected String TypeName;
	
	public String getForms() throws AppException {
		return (String) getValue("Forms");
	}
	
	public Boolean getInActive() throws AppException {
		return (Boolean) getValue("InActive");
	}
	
	public Boolean getIsDamageType() throws AppException {
		return (Boolean) getValue("IsDamageType");
	}
	
	public Integer getOrdinal() throws AppException {
		return (Integer) getValue("Ordinal");
	}
	
	public String getSections() throws AppException {
		return (String) getValue("Sections");
	}
	
	@Override
	public String tableName() {
		return "Types";
	}
	
	public Integer getTypeID() throws AppException {
		return (Integer) getValue("TypeID");
	}
	
	public String getTypeName() throws AppException {
		return (String) getValue("TypeName");
	}
}
