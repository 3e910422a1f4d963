/*
 * Reads rows of the InspectionAdditionalData table, each tied to an inspection by its GUID and
 * picked out by Type and, optionally, SubType. Each static finder binds its keys into a
 * parameterised query through AutoCheckDatabase.safeRawQuery. It builds a non-new instance from
 * the first row with populateObjectFromCursor and closes the cursor in a finally block. It returns
 * null when no row matches. The accessors store values through the inherited getValue and setValue
 * under the column name, and the tableName and updateWhereClause overrides give the base class the
 * table and the clause that picks out this row by its GUID.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import database.AutoCheckDatabase;

import app.util.ErrorNotifier;
import app.util.AppException;

public class InspectionAdditionalData extends BaseEditableObject {

    protected UUID InspectionAdditionalDataGuid;
    protected String Type;
    protected String Data;
    protected UUID InspectionGuid;
    protected String SubType;
	protected Boolean InActive;
    protected Date UpdatedOn;
    public Boolean IsDirty;

    /**
     * Passing true marks the object dirty at once. The finders pass false, so a loaded row starts
     * with whatever state the base class and populateObjectFromCursor leave it in.
     */
    public InspectionAdditionalData(boolean isNew) throws AppException{
        super(isNew);
        if (isNew) this.setIsDirty(true);
    }

    @Override
    public String tableName() {
        return "InspectionAdditionalData";
    }

    @Override
    public String updateWhereClause() {
        try {
            // The GUID is put into the clause as a quoted literal. If the getter throws
            // AppException, the error is shown to the user and null is returned, so the caller
            // gets no clause rather than an exception.
            return String.format("InspectionAdditionalDataGuid = '%s'", this.getInspectionAdditionalDataGuid().toString());
        }
        catch (AppException e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    /**
     * Ignores InActive, so a deactivated row can be returned. With no ORDER BY, when several rows
     * share the inspection and type, only whichever row the cursor yields first is used.
     */
    public static InspectionAdditionalData getInspectionAdditionalDataForInspection(UUID inspectionGuid, String type) throws AppException {
        Cursor cursor = null;

        try {
            String rawQuery = "SELECT * FROM InspectionAdditionalData WHERE (InspectionGUID = ? AND Type=?)";
            // The keys are passed as bind arguments, not pasted into the SQL. A null
            // inspectionGuid throws NullPointerException at toString() before any query runs.
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[]{inspectionGuid.toString(), type});
            if (cursor.moveToFirst()) {
                // We found something, return our object
                InspectionAdditionalData obj = new InspectionAdditionalData(false);
                obj.populateObjectFromCursor(cursor);
                return obj;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup, but restricted to rows whose InActive is 0. In SQL, NULL = 0 is not true, so
     * rows with InActive unset are skipped as well as those set to 1.
     */
    public static InspectionAdditionalData getActiveInspectionAdditionalDataForInspection(UUID inspectionGuid, String type) throws AppException {
        Cursor cursor = null;

        try {
            String rawQuery = "SELECT * FROM InspectionAdditionalData WHERE (InActive=0 AND InspectionGUID = ? AND Type=?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[]{inspectionGuid.toString(), type});
            if (cursor.moveToFirst()) {
                // We found something, return our object
                InspectionAdditionalData obj = new InspectionAdditionalData(false);
                obj.populateObjectFromCursor(cursor);
                return obj;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Adds SubType to the key. A SubType = ? test never matches a row whose SubType is NULL, so
     * such rows can't be reached through this overload.
     */
    public static InspectionAdditionalData getInspectionAdditionalDataForInspection(UUID inspectionGuid, String type, String subType) throws AppException {
        Cursor cursor = null;

        try {
            String rawQuery = "SELECT * FROM InspectionAdditionalData WHERE (InspectionGUID = ? AND Type=? AND SubType=?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[]{inspectionGuid.toString(), type, subType});
            if (cursor.moveToFirst()) {
                // We found something, return our object
                InspectionAdditionalData obj = new InspectionAdditionalData(false);
                obj.populateObjectFromCursor(cursor);
                return obj;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }	 

	/**
	 * Combines the InActive = 0 filter with the type and subtype match. The same rules on NULL
	 * columns and first-row choice hold as in the other finders.
	 */
	public static InspectionAdditionalData getActiveInspectionAdditionalDataForInspection(UUID inspectionGuid, String type, String subType) throws AppException {
        Cursor cursor = null;

        try {
            String rawQuery = "SELECT * FROM InspectionAdditionalData WHERE (InActive = 0 AND InspectionGUID = ? AND Type=? AND SubType=?)";
            cursor = AutoCheckDatabase.safeRawQuery(rawQuery, new String[]{inspectionGuid.toString(), type, subType});
            if (cursor.moveToFirst()) {
                // We found something, return our object
                InspectionAdditionalData obj = new InspectionAdditionalData(false);
                obj.populateObjectFromCursor(cursor);
                return obj;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Each accessor casts or stores the value under its column name through getValue and setValue.
     * Every one declares AppException, so callers must handle it even for plain reads.
     */
    public UUID getInspectionAdditionalDataGuid() throws  AppException{ return (UUID) getValue("InspectionAdditionalDataGuid");}

    public void setInspectionAdditionalDataGuid(UUID InspectionAdditionalDataGuid)  throws  AppException{ setValue("InspectionAdditionalDataGuid", InspectionAdditionalDataGuid);}

    public String getType() throws  AppException{ return (String) getValue("Type");}

    public void setType(String Type) throws  AppException{ setValue("Type", Type);}

    public String getData() throws  AppException{ return (String) getValue("Data");}

    public void setData(String Data)  throws  AppException{ setValue("Data", Data);}

    public UUID getInspectionGuid()  throws  AppException{ return (UUID) getValue("InspectionGuid");}

    public void setInspectionGuid(UUID InspectionGuid)  throws  AppException{ setValue("InspectionGuid", InspectionGuid);}

    public String getSubType()  throws  AppException{ return (String) getValue("SubType");}

    public void setSubType(String SubType)  throws  AppException{ setValue("SubType", SubType);}

}
