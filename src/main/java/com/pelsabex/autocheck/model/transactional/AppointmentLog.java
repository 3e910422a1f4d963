/*
 * Represents one row of the AppointmentLog table as an editable record, and loads such rows for an
 * inspection appointment. Fields carry exactly the table's column names because the inherited
 * reflection code matches columns to fields by name when loading, inserting and updating. The
 * static finders run a query, build each object with the not-changed constructor and fill it from
 * the cursor. Getters and setters pass through getValue and setValue, so edits mark the object for
 * Save, and tableName and updateWhereClause tell the base class which table and row to write.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import database.AutoCheckDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AppointmentLog extends BaseEditableObject {

    /**
     * These names must equal the column names; the base class finds them with getDeclaredField on
     * this runtime class, so a renamed field is skipped when loading and saving.
     */
    protected UUID AppointmentLogGUID;
    protected String AppointmentTimeConfirmation;
    protected UUID ContactGUID;
    protected UUID InspectionAppointmentGUID;
    protected Date LogDateTime;
    /**
     * Declared here as well as in the base class because getDeclaredField searches only this
     * class, so this is the IsDirty that setIsDirty, getIsDirty and the save code read and write.
     */
    public Boolean IsDirty;
    protected Integer LogTypeID;
    protected String UpdatedByUserName;
    protected Date UpdatedOn;
    protected String Notes;

    /**
     * Passing true marks a new, unsaved log: the base class flags it as changed and not yet in the
     * database so Save inserts it, and IsDirty becomes true. Passing false is used for rows being
     * loaded.
     */
    public AppointmentLog(boolean hasObjectChanged) throws AppException {
        super(hasObjectChanged);
        if (hasObjectChanged) {
            setIsDirty(true);
        }
    }

    /**
     * Returns every log for the appointment with the newest LogDateTime first, or an empty list
     * when none match; the cursor is closed even if loading a row throws.
     */
    public static List<AppointmentLog> getAllAppointmentLogsForAppointmentGUID(UUID inspectionAppointmentGUID) throws AppException {
        List<AppointmentLog> result = new ArrayList<AppointmentLog>();
        String query = "SELECT * FROM AppointmentLog WHERE InspectionAppointmentGUID = ? ORDER BY LogDateTime DESC";
        Cursor cursor = null;
        try {
            cursor = AutoCheckDatabase.safeRawQuery(query, new String[] { inspectionAppointmentGUID.toString() });
            while (cursor.moveToNext()) {
                AppointmentLog resultObject = new AppointmentLog(false);
                resultObject.populateObjectFromCursor(cursor);
                result.add(resultObject);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the log whose GUID matches, or null when no row does; the return inside try still
     * runs the finally block, so the cursor is closed on both paths.
     */
    public static AppointmentLog getAppointmentLog(UUID appointmentGUID) throws AppException {
        String query = "SELECT * FROM AppointmentLog Where AppointmentLogGuid = ? LIMIT 1";
        AutoCheckDatabase database = AutoCheckDatabase.getInstance();
        Cursor cursor = null;
        try {
            cursor = database.safeQuery(query, new String[] { appointmentGUID.toString() });
            if (cursor.moveToFirst()) {
                AppointmentLog log = new AppointmentLog(false);
                log.populateObjectFromCursor(cursor);
                return log;
            }
            else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads only the confirmation text of the newest log that has one, skipping logs whose
     * confirmation is null, and returns null when no such log exists.
     */
    public static String getMostRecentConfirmedAppointmentTimeForAppointmentGUID(UUID inspectionAppointmentGUID) {
        String query = "SELECT AppointmentTimeConfirmation FROM AppointmentLog " +
                "WHERE InspectionAppointmentGUID = ? " +
                "AND AppointmentTimeConfirmation IS NOT NULL " +
                "ORDER BY LogDateTime DESC LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = AutoCheckDatabase.safeRawQuery(query, new String[] { inspectionAppointmentGUID.toString() });
            if (cursor.moveToFirst()) {
                String result = cursor.getString(0);
                return result;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Each getter reads the same-named field through reflection, so the string must match the
     * declared field exactly; a mismatch surfaces as AppException.
     */
    public UUID getAppointmentLogGUID() throws AppException {
        return (UUID) getValue("AppointmentLogGUID");
    }

    public String getAppointmentTimeConfirmation() throws AppException {
        return (String) getValue("AppointmentTimeConfirmation");
    }

    /**
     * Parses the stored text with the pattern used when it was written. Null or empty text gives
     * null, and any read or parse failure is shown through ErrorNotifier and also gives null.
     */
    public Date getAppointmentTimeConfirmationAsDate() {
        try {
            Date result = null;
            if (!StringUtils.isEmpty(getAppointmentTimeConfirmation())) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result = dateFormat.parse(getAppointmentTimeConfirmation());
            }
            return result;
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }

    public UUID getContactGUID() throws AppException {
        return (UUID) getValue("ContactGUID");
    }

    public UUID getInspectionAppointmentGUID() throws AppException {
        return (UUID) getValue("InspectionAppointmentGUID");
    }

    public Date getLogDateTime() throws AppException {
        return (Date) getValue("LogDateTime");
    }

    public Integer getLogTypeID() throws AppException {
        return (Integer) getValue("LogTypeID");
    }

    public String getNotes() throws AppException {
        return (String) getValue("Notes");
    }

    public String getUpdatedByUserName() throws AppException {
        return (String) getValue("UpdatedByUserName");
    }

    public Date getUpdatedOn() throws AppException {
        return (Date) getValue("UpdatedOn");
    }

    /**
     * Setters go through setValue, which marks the object changed only when the new value differs
     * from the current one.
     */
    public void setAppointmentLogGUID(UUID value) throws AppException {
        setValue("AppointmentLogGUID", value);
    }

    public void setAppointmentTimeConfirmation(String value) throws AppException {
        setValue("AppointmentTimeConfirmation", value);
    }

    /**
     * A null date clears the confirmation; failures are shown rather than thrown, so callers need
     * no AppException handling.
     */
    public void setAppointmentTimeConfirmationFromDate(Date date) {
        try {
            // The seconds are a literal 00 in the pattern, so a time of 14:35:27 is stored as
            // 14:35:00.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
            setAppointmentTimeConfirmation(date == null ? null : dateFormat.format(date));
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    public void setContactGUID(UUID value) throws AppException {
        setValue("ContactGUID", value);
    }

    public void setInspectionAppointmentGUID(UUID value) throws AppException {
        setValue("InspectionAppointmentGUID", value);
    }

    public void setLogDateTime(Date value) throws AppException {
        setValue("LogDateTime", value);
    }

    public void setLogTypeID(Integer value) throws AppException {
        setValue("LogTypeID", value);
    }

    public void setNotes(String value) throws AppException {
        setValue("Notes", value);
    }

    public void setUpdatedByUserName(String value) throws AppException {
        setValue("UpdatedByUserName", value);
    }

    public void setUpdatedOn(Date value) throws AppException {
        setValue("UpdatedOn", value);
    }

    @Override
    public String tableName() {
        return "AppointmentLog";
    }

    @Override
    public String updateWhereClause() {
        try {
            // Builds the row filter that saveObject and unDirtyRow use to update this record; if
            // reading the GUID fails, the error is shown and null is returned.
            return String.format("AppointmentLogGuid = '%s'", getAppointmentLogGUID().toString());
        } catch (AppException e) {
            ErrorNotifier.showError(e);
            return null;
        }
    }
}
