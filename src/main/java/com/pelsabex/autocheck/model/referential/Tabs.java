/*
 * Looks up single rows of the Tabs table, by key or by numeric ID, and exposes their columns
 * through typed getters. Each lookup opens a cursor and copies at most one row into a new instance
 * with populateObjectFromCursor. It closes the cursor in a finally block and returns null when no
 * row matches.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

public class Tabs extends ReadOnlyBaseObject {

	/**
	 * Matches on TabKey with LIMIT 1 and no ORDER BY, so if several rows share a key, which one
	 * comes back is whatever SQLite yields first.
	 */
	public static Tabs getTabByKey (String tabKey) {

		Cursor cur = null;
		
		try {
			cur = AutoCheckDatabase.safeRawQuery(
					"SELECT * FROM Tabs Where  (TabKey = ?)  LIMIT 1", new String[] { tabKey});
			if (cur.moveToNext())  {
				Tabs tab = new Tabs();
				tab.populateObjectFromCursor(cur);
				return tab;
			}
		} finally {
			if (cur != null) 
				cur.close();
		}
		return null;
	}

	/**
	 * tabID.toString() throws NullPointerException on a null ID before any query runs.
	 */
	public static Tabs getTabs(Integer tabID) {

		Cursor cur = null;
		
		try {
			cur = AutoCheckDatabase.safeRawQuery(
					"SELECT * FROM Tabs Where  (TabID = ?)  LIMIT 1", new String[] { tabID.toString() });
			if (cur.moveToNext())  {	
				Tabs tabs = new Tabs();
				tabs.populateObjectFromCursor(cur);
				return tabs;
			}
		} finally {
			if (cur != null) 
				cur.close();
		}
		return null;		
	}


	/**
	 * The getters below do not read these fields; each one fetches its value by column name
	 * through getValue and casts it, so a column holding another type throws ClassCastException.
	 */
	protected String Fields;
	protected Boolean Inactive;
	protected String IncompleteWarningHelpPage;
	protected Boolean IsInspection;
	protected String TabCaption;
	protected Integer TabID;
	protected String TabKey;
	
	public String getFields() throws AppException {
		return (String) getValue("Fields");
	}
	
	public Boolean getInactive() throws AppException {
		return (Boolean) getValue("Inactive");
	}
	
	public String getIncompleteWarningHelpPage() throws AppException {
		return (String) getValue("IncompleteWarningHelpPage");
	}
	
	public Boolean getIsInspection() throws AppException {
		return (Boolean) getValue("IsInspection");
	}
	
	@Override
	public String tableName() {
		return "Tabs";
	}
	
	public String getTabCaption() throws AppException {
		return (String) getValue("TabCaption");
	}

	public Integer getTabID() throws AppException {
		return (Integer) getValue("TabID");
	}
	
	public String getTabKey() throws AppException {
		return (String) getValue("TabKey");
	}
}
