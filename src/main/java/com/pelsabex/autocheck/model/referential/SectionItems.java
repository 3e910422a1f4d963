/*
 * Represents one row of the SectionItems table. getSectionItems loads it by ID, and the
 * column-to-field copy in ReadOnlyBaseObject fills it by reflection. Each getter reads its field
 * back by name.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import database.AutoCheckDatabase;
import app.util.AppException;

public class SectionItems  extends ReadOnlyBaseObject  {
	/**
	 * Field names must match the column names for population to fill them.
	 */
	protected Boolean InActive;
	protected Integer ItemID;
	protected Integer Ordinal;
	protected Integer SectionID;
	protected Integer SectionItemID;
	
	@Override
	public String tableName() {
		return "SectionItems";
	}
	
	/**
	 * Returns null when no row has this ID; the cursor is closed either way.
	 */
	public static SectionItems getSectionItems(Integer sectionitemid) {
		SectionItems newObject = null;
        Cursor cursor = null;
        try {

	        String query = "SELECT * FROM SectionItems Where  (SectionItemID = ?)  LIMIT 1";
	
	        cursor = AutoCheckDatabase.safeRawQuery(query, new String[] {sectionitemid.toString()} );
	        if (cursor.moveToNext()) {
	        	newObject = new SectionItems();
	        	newObject.populateObjectFromCursor(cursor);
	        }
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
        return newObject;
    }

	public Boolean getInActive() throws AppException
	{
		return (Boolean) super.getValue("InActive"); 
	}

	public Integer getItemID() throws AppException
	{
		return (Integer)super.getValue("ItemID");
	}

	public Integer getOrdinal() throws AppException
	{
		return (Integer)super.getValue("Ordinal"); 
	}

	public Integer getSectionID() throws AppException
	{
		return (Integer)super.getValue("SectionID"); 
	}

	public Integer getSectionItemID() throws AppException
	{
		return (Integer)super.getValue("SectionItemID"); 
	}
}
