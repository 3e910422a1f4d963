/*
 * Journey row model whose column values are read and written through the base class's named value
 * store, not the declared fields: each getter fetches a column by name and casts it, and each
 * setter stores it by name. The two overrides supply the table name and a row filter keyed on
 * JourneyID.
 */
package com.pelsabex.autocheck.model.transactional;

import java.util.Date;

import app.util.AppException;
import app.util.ErrorNotifier;

/**
 * Journey
 * Subclass of BaseEditableObject
 */
public class Journey extends BaseEditableObject {

    protected Integer DriverID;
    protected Date EndDateTime;
    protected Integer JourneyID;
    protected Date StartDateTime;
    protected String StatusCode;
    public Boolean IsDirty;

    /**
     * Passing true also marks the object dirty right after the base constructor runs; false leaves
     * the dirty state as the base class sets it.
     */
    public Journey(boolean isNew) throws AppException {
        super(isNew);
        if (isNew) setIsDirty(true);
    }

    public Integer getDriverID() throws AppException {
        return (Integer)getValue("DriverID");
    }

    public Date getEndDateTime() throws AppException {
        return (Date)getValue("EndDateTime");
    }

    public Integer getJourneyID() throws AppException {
        return (Integer)getValue("JourneyID");
    }

    public Date getStartDateTime() throws AppException {
        return (Date)getValue("StartDateTime");
    }

    public String getStatusCode() throws AppException {
        return (String)getValue("StatusCode");
    }

    public void setDriverID(Integer driverID) throws AppException {
        setValue("DriverID", driverID);
    }

    public void setEndDateTime(Date endDateTime) throws AppException {
        setValue("EndDateTime", endDateTime);
    }

    public void setJourneyID(Integer journeyID) throws AppException {
        setValue("JourneyID", journeyID);
    }

    public void setStartDateTime(Date startDateTime) throws AppException {
        setValue("StartDateTime", startDateTime);
    }

    public void setStatusCode(String statusCode) throws AppException {
        setValue("StatusCode", statusCode);
    }

    @Override
    public String tableName() { return "Journey"; }

    @Override
    public String updateWhereClause() {
        try {
            // JourneyID must be set before this runs. It is inserted unquoted, so 42 gives
            // "JourneyID = 42". If reading it throws AppException, the error is shown and null is
            // returned.
            return String.format("JourneyID = %s",getJourneyID().toString());
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }
}
