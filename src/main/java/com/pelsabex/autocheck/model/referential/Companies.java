/*
 * Models a row of the Companies table and answers company lookups for the current app session.
 * Getters read column values by name through the inherited getValue, getCompanies loads one
 * company by GUID, and getColumnAsString re-reads a single column for this company straight from
 * the database. getParentLevelCompanies lists parent companies, narrowed to the branches
 * associated with the user named in AppSettings. isCompanyChargedForFWT follows an inspection to
 * its company to read the CostFWT flag.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import com.pelsabex.autocheck.model.transactional.Inspection;
import database.AutoCheckDatabase;
import session.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Companies extends com.pelsabex.autocheck.model.referential.ReadOnlyBaseObject
{
    protected String Address;

    /**
     * Branch this company belongs to; getParentLevelCompanies filters on it and treats a NULL or
     * empty value as visible to every user.
     */
    protected UUID BranchGUID;

    protected String CRMNumber;

    protected UUID CompanyGUID;

    protected String CompanyName;

    protected Integer CompanyTypeID;

    protected Boolean CostFWT;

    protected String EmailAddress;

    protected Boolean ExcludeRefurbAllowance;

    protected String Fax;

    protected Integer GroupId;

    protected Boolean InActive;

    protected String MaxLimit;

    protected Boolean ParentCompany;

    protected UUID ParentCompanyGUID;

    protected String Phone;

    protected String PostalAddress;

    protected String ProductIDs;

    protected Boolean UseSpecificRefurb;

    @Override
    public String tableName()
    {
        return "Companies";
    }

    public String getAddress() throws AppException
    {
        return (String) getValue("Address");
    }

    public UUID getBranchGUID() throws AppException
    {
        return (UUID) getValue("BranchGUID");
    }

    public String getCRMNumber() throws AppException
    {
        return (String) getValue("CRMNumber");
    }

    public String getColumnAsString(String columnName)
    {
        String responseObject = null;
        Cursor cursor = null;
        try
        {
            // columnName is formatted into the SQL text rather than bound, so it must be an exact
            // column of Companies; only the company GUID is bound as an argument.
            String SQL = String.format("SELECT %s FROM Companies WHERE (CompanyGUID = ?)", columnName);

            cursor = AutoCheckDatabase.safeRawQuery(SQL,new String[]{getCompanyGUID().toString()});

            if (cursor.moveToNext())
            {
                // Only the first matching row is read, and the value comes back as text whatever
                // the column type.
                responseObject = cursor.getString(0);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a missing column or a null CompanyGUID, is shown through
            // ErrorNotifier, and the method then returns null instead of throwing.
            ErrorNotifier.showError(ex);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return responseObject;
    }

    public UUID getCompanyGUID() throws AppException
    {
        return (UUID) getValue("CompanyGUID");
    }

    public String getCompanyName() throws AppException
    {
        return (String) getValue("CompanyName");
    }

    public Integer getCompanyTypeID() throws AppException
    {
        return (Integer) getValue("CompanyTypeID");
    }

    public Boolean getCostFWT() throws AppException
    {
        return (Boolean) getValue("CostFWT");
    }

    public String getEmailAddress() throws AppException
    {
        return (String) getValue("EmailAddress");
    }

    public Boolean getExcludeRefurbAllowance() throws AppException
    {
        return (Boolean) getValue("ExcludeRefurbAllowance");
    }

    public String getFax() throws AppException
    {
        return (String) getValue("Fax");
    }

    public Integer getGroupID() throws AppException
    {
        return (Integer) getValue("GroupId");
    }

    public Boolean getInActive() throws AppException
    {
        return (Boolean) getValue("InActive");
    }

    public String getMaxLimit() throws AppException
    {
        return (String) getValue("MaxLimit");
    }

    public Boolean getParentCompany() throws AppException
    {
        return (Boolean) getValue("ParentCompany");
    }

    public UUID getParentCompanyGUID() throws AppException
    {
        return (UUID) getValue("ParentCompanyGUID");
    }

    public String getPhone() throws AppException
    {
        return (String) getValue("Phone");
    }

    public String getPostalAddress() throws AppException
    {
        return (String) getValue("PostalAddress");
    }

    public String getProductIDs() throws AppException
    {
        return (String) getValue("ProductIDs");
    }

    public Boolean getUseSpecificRefurb() throws AppException
    {
        return (Boolean) getValue("UseSpecificRefurb");
    }

    public static Companies getCompanies(UUID companyGUID)
    {
        Cursor model = null;
        try
        {
            String SQL = "SELECT * FROM Companies";

            String where = " Where  (CompanyGUID = ?) ";

            SQL += where;

            SQL += " LIMIT 1";

            // Returns null if no company has this GUID; companyGUID must be non-null.
            model = AutoCheckDatabase.safeRawQuery(SQL,new String[]{companyGUID.toString()});

            if (model.moveToNext())
            {
                Companies responseObject = new Companies();
                responseObject.populateObjectFromCursor(model);
                return responseObject;
            }
        }
        finally
        {
            if (model != null) model.close();
        }
        return null;
    }

    public static List<Companies> getParentLevelCompanies() throws AppException
    {
            // The current user must exist, because user is dereferenced without a null check; its
            // AssociatedBranches value is a comma-separated list of branch GUIDs.
            Users user = Users.getUserByName(AppSettings.getUserName());
            String SQL;

            if (!StringUtils.isEmpty(user.getAssociatedBranches()))
            {
                String [] branchGuids = user.getAssociatedBranches().split("\\,");

                StringBuilder sb = new StringBuilder();

                for(String str : branchGuids)
                {
                    if (sb.length() > 0)
                        sb.append(",");

                    // Each GUID is wrapped in single quotes, so associated branches a,b produce
                    // 'a','b'; entries are not trimmed, so any spaces after the commas stay part
                    // of the value.
                    sb.append(String.format("'%s'",str));
                };

                // The empty string is added to the IN list and NULL is tested separately, so
                // companies with no branch are listed for every user alongside those in the user's
                // own branches.
                SQL = String.format("SELECT * FROM Companies WHERE ParentCompany = 1 and (BranchGUID in (%s, '') OR BranchGUID IS NULL) ORDER BY CompanyName",sb.toString());
            }
            else
            {
                // With no associated branches, the user sees every parent company.
                SQL = "SELECT * FROM Companies WHERE ParentCompany = 1 ORDER BY CompanyName";
            }


        List<Companies> responseObject=new ArrayList<Companies>();
        Cursor cursor = null;
        try
        {
            // rawQuery gets no arguments because the branch GUIDs are already written into the SQL
            // text.
            cursor = AutoCheckDatabase.rawQuery(SQL);
            while (cursor.moveToNext())
            {
                Companies companies=new Companies();
                companies.populateObjectFromCursor(cursor);
                responseObject.add(companies);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return responseObject;
    }

    public static boolean isCompanyChargedForFWT(UUID inspectionGUID) throws AppException
    {
        // The inspection must exist, since its company GUID is read without a null check.
        Inspection inspection = Inspection.getInspection(inspectionGUID);
        UUID companyGUID = inspection.getCompanyGuid();

        // An inspection with no company counts as not charged.
        if (companyGUID == null)
            return false;

        Companies company = Companies.getCompanies(companyGUID);

        return company.getCostFWT();
    }
}
