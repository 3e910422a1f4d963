/*
 * Represents one row of the VehicleTypes table, whose rows refer to one another through ParentID.
 * getAllMakes returns the top-level rows, those with ParentID -1, and getAllForParentId returns
 * the children of a given row, both sorted by VehicleDescription. getDescriptionForId resolves an
 * id to its name, and buildAFullDescription uses it to name the make, model and variant. Each
 * finder fills objects from cursor rows through populateObjectFromCursor and closes the cursor in
 * a finally block.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.util.AppException;
import database.AutoCheckDatabase;

public class VehicleTypes extends ReadOnlyBaseObject {

	/**
	 * String.valueOf turns a null parentId into the text "null", which is bound as a string, so no
	 * row with a NULL ParentID is matched.
	 */
	public static List<VehicleTypes> getAllForParentId(final Integer parentId) {
		final List<VehicleTypes> makes = new ArrayList<VehicleTypes>();
		
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM VehicleTypes WHERE ParentID = ? order by VehicleDescription", 
												    new String[] {String.valueOf(parentId)});
			while (cursor.moveToNext()) {
				final VehicleTypes vt = new VehicleTypes();
				vt.populateObjectFromCursor(cursor);
				makes.add(vt);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return makes;
	}

	public static List<VehicleTypes> getAllMakes() {
		final List<VehicleTypes> makes = new ArrayList<VehicleTypes>();
		
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.rawQuery("SELECT * FROM VehicleTypes WHERE ParentID = -1 order by VehicleDescription");
			while (cursor.moveToNext()) {
				final VehicleTypes vt = new VehicleTypes();
				vt.populateObjectFromCursor(cursor);
				makes.add(vt);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return makes;
	}
	
	/**
	 * A null id returns null without querying the database. Otherwise the method returns the name
	 * from the first matching row, or null when no row has that id.
	 */
	public static String getDescriptionForId(final Integer id) {
		if (id == null) {
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.safeRawQuery("SELECT VehicleDescription FROM VehicleTypes WHERE (VehicleTypeID = ?)",
					                                new String[] {id.toString()});
			 // This cursor only contains one record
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
	 * Unlike getDescriptionForId, a null vehicleTypeId throws NullPointerException at toString
	 * before the query runs. An id with no row returns null.
	 */
	public static VehicleTypes getVehicleTypes(final Integer vehicleTypeId) {
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM VehicleTypes Where " +
					                     " (VehicleTypeID = ?)" +
					                     "  LIMIT 1", 
					                     new String[] {vehicleTypeId.toString()});
			// This cursor only contains one record
			while (cursor.moveToNext()) {
				final VehicleTypes vt = new VehicleTypes();
				vt.populateObjectFromCursor(cursor);
				
				return vt;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        
		return null;
	}

	@Override
	public String tableName() {
		return "VehicleTypes";
	}
	
	/**
	 * The getters below read values by column name through getValue rather than from these fields,
	 * and cast each value to the declared type.
	 */
	protected Integer CategoryID;
	protected String ExternalCode;
	protected Boolean InActive;
	protected Integer ParentID;
	protected String VehicleDescription;
	protected Integer VehicleDescriptionLevel;
	protected Integer VehicleTypeID;
	
	public Integer getCategoryID() throws AppException {
		return (Integer)getValue("CategoryID");			
	}

	public String getExternalCode() throws AppException {
		return (String)getValue("ExternalCode");			
	}

	public Boolean getInActive() throws AppException {
		return (Boolean)getValue("InActive");			
	}

	public Integer getParentID() throws AppException {
		return (Integer)getValue("ParentID");			
	}

	public String getVehicleDescription() throws AppException {
		return (String)getValue("VehicleDescription");			
	}

	public Integer getVehicleDescriptionLevel() throws AppException {
		return (Integer)getValue("VehicleDescriptionLevel");			
	}

	public Integer getVehicleTypeID() throws AppException {
		return (Integer)getValue("VehicleTypeID");			
	}
}
