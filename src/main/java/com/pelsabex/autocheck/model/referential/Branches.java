/*
 * Reads one Branches row by its GUID and exposes its columns through typed getters that fetch each
 * value by column name with the inherited getValue and cast it. The lookup runs a parameterised
 * query limited to one row, fills a new object from the cursor and closes the cursor on every
 * path.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

import java.util.UUID;

public class Branches extends com.pelsabex.autocheck.model.referential.ReadOnlyBaseObject
{
    protected UUID BranchGuid;

    protected Integer BranchID;

    protected String BranchName;

    protected UUID CompanyGUID;

    public UUID getBranchGuid() throws AppException
    {
        return (UUID) getValue("BranchGuid");
    }

    public Integer getBranchID() throws AppException
    {
        return (Integer) getValue("BranchID");
    }

    public String getBranchName() throws AppException
    {
        return (String) getValue("BranchName");
    }

    public UUID getCompanyGUID() throws AppException
    {
        return (UUID) getValue("CompanyGUID");
    }

    public static Branches getBranch(UUID branchGuid)
    {
        Cursor model = null;
        try
        {
            String SQL = "SELECT * FROM Branches";

            String where = " Where  (BranchGuid = ?) ";

            SQL += where;

            SQL += " LIMIT 1";

            // branchGuid must not be null, since its toString supplies the value bound to the
            // placeholder.
            model = AutoCheckDatabase.safeRawQuery(SQL,new String[]{branchGuid.toString()});

            if (model.moveToNext())
            {
                Branches responseObject = new Branches();
                responseObject.populateObjectFromCursor(model);
                return responseObject;
            }
        }
        finally
        {
            if (model != null) model.close();
        }
        // Reached only when no row matched, so callers must handle null.
        return null;
    }
}
