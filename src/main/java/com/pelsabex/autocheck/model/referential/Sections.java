/*
 * Represents one row of the Sections table and offers two queries: loading a section by ID and
 * listing the IDs of sections flagged DoNotDefault. Loaded rows are filled by the reflective
 * column-to-field copy in ReadOnlyBaseObject, and the getters read those fields back by name.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.AutoCheckDatabase;
import app.util.AppException;

public class Sections  extends ReadOnlyBaseObject  {
	protected Boolean DoNotDefault;
	protected Boolean DoNotDisplay;
	protected Boolean InActive;
	protected String ReportText;
	protected Integer ResultCodeID;
	protected Integer SectionID;
	protected String SectionName;
	
	@Override
	public String tableName() {
		return "Sections";
	}
	
	/**
	 * Returns an empty list, never null, when no section is flagged.
	 */
	public static List<Integer> getListOfSectionsNotToDefault() {
		Cursor cursor = null;
        try {

	        String query = "SELECT SectionID FROM Sections WHERE DoNotDefault = 1";
	
	        cursor = AutoCheckDatabase.rawQuery(query);
	        List<Integer> listOfSections = new ArrayList<Integer>();	        
	        while (cursor.moveToNext()) {
	        	listOfSections.add(cursor.getInt(0));
	        }
	        // Returning inside try still runs finally, so the cursor is closed before the caller
	        // gets the list.
	        return listOfSections;
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
	}
	
	/**
	 * Returns null when no row matches; the cursor is closed either way.
	 */
	public static Sections getSections(Integer sectionid) {
		Sections newObject = null;
        Cursor cursor = null;
        try {

	        String query = "SELECT * FROM Sections Where  (SectionID = ?)  LIMIT 1";
	
	        cursor = AutoCheckDatabase.safeRawQuery(query, new String[] {sectionid.toString()} );
	        if (cursor.moveToNext()) {
	        	newObject = new Sections();
	        	newObject.populateObjectFromCursor(cursor);
	        }
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
        return newObject;
    }

	public Boolean getDoNotDefault() throws AppException
	{		
		// Holds the flag that getListOfSectionsNotToDefault filters on; it is true only when the
		// stored value is 1.
		return (Boolean) super.getValue("DoNotDefault"); 
	}

	public Boolean getDoNotDisplay() throws AppException
	{		
		return (Boolean) super.getValue("DoNotDisplay"); 
	}

	public Boolean getInActive() throws AppException
	{		
		return (Boolean) super.getValue("InActive");
	}

	public String getReportText() throws AppException
	{
		return (String)super.getValue("ReportText"); 
	}

	public Integer getResultCodeID() throws AppException
	{
		return (Integer)super.getValue("ResultCodeID"); 
	}

	public Integer getSectionID() throws AppException
	{
		return (Integer)super.getValue("SectionID");
	}

	public String getSectionName() throws AppException
	{
		return (String)super.getValue("SectionName"); 
	}
}
