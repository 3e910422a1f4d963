/*
 * Reads terms-and-conditions rows, either one by ID or the active list attached to a field, and
 * exposes their columns through cast getters. The list lookup first asks for rows tied to the
 * given department. It falls back to rows with no department only when that returns nothing, so
 * the two sets are never merged. Cursors are closed in finally blocks whether or not a query
 * succeeds.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TermsAndConditions extends ReadOnlyBaseObject {

	protected String AffirmativeButtonText;
	protected UUID BranchGuid;
	protected Integer DepartmentID;
	protected Integer FieldID;
	protected String FullText;
	protected Boolean InActive;
	protected String NegativeButtonText;
	protected Integer Ordinal;
	protected String ShortDescription;
	protected Integer TermsAndConditionsID;
	
	/**
	 * String.valueOf turns a null ID into the text "null" rather than throwing, unlike the
	 * toString calls in the sibling lookup classes; returns null when no row matches.
	 */
	public static TermsAndConditions getTermsAndConditions(Integer TermsAndConditionsID) {
		Cursor cur = null;
		
		try {
			cur = AutoCheckDatabase.safeRawQuery(
				"SELECT * FROM TermsAndConditions Where  (TermsAndConditionsID = ?)  LIMIT 1", new String[] { String.valueOf(TermsAndConditionsID) });
			if (cur.moveToNext())  {	
				TermsAndConditions termsAndConditions = new TermsAndConditions();
				termsAndConditions.populateObjectFromCursor(cur);
				return termsAndConditions;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;		
	}
	
	/**
	 * A non-null masterBranch replaces currBranchGUID for both queries; if both are null,
	 * currBranchGUID.toString() throws NullPointerException.
	 */
	public static List<TermsAndConditions> getTermsAndConditionsListForField(Integer fieldID, UUID currBranchGUID, Integer branchDepartmentID, UUID masterBranch) {
		List<TermsAndConditions> result = new ArrayList<TermsAndConditions>();
		
		if (masterBranch != null)
			currBranchGUID = masterBranch;
		Cursor cur = null;
		
		try {
			// With no department given, this query is skipped and result stays empty, which forces
			// the department-independent query below.
			if (branchDepartmentID != null) {
				// Rows with a NULL BranchGuid count for every branch, so branch-specific and
				// branch-wide terms come back together, sorted by Ordinal. Example: fieldID 5 with
				// department 3 returns active rows with FieldID 5 and DepartmentID 3 whose
				// BranchGuid equals the branch or is NULL.
				cur = AutoCheckDatabase.safeRawQuery(
				"SELECT * " +
				"FROM TermsAndConditions " +
				"WHERE " +
					"Inactive = 0 " +
					"AND FieldID = ? " +
					"AND DepartmentID = ? " + 
					"AND (BranchGuid = ? " +
						"OR BranchGuid IS NULL) " +
					"ORDER BY Ordinal" , new String[] { String.valueOf(fieldID), 
						String.valueOf(branchDepartmentID),
						currBranchGUID.toString() });
				while (cur.moveToNext()) {
					TermsAndConditions conditions = new TermsAndConditions();
					conditions.populateObjectFromCursor(cur);
					result.add(conditions);
				}
			}
			
			// Also reached when the department query ran but matched nothing, e.g. department 3
			// has no terms for field 5; rows with DepartmentID NULL are then used instead.
			if (result.isEmpty()) {
				// fall back to the department-independent terms; release the first cursor before reuse
				if (cur != null)
					cur.close();
				cur = AutoCheckDatabase.safeRawQuery(
				"SELECT * " +
				"FROM TermsAndConditions " +
				"WHERE " +
					"Inactive = 0 " +
					"AND FieldID = ? " +
					"AND DepartmentID IS NULL " + 
					"AND (BranchGuid = ? " +
						"OR BranchGuid IS NULL) " +
					"ORDER BY Ordinal" , new String[] { String.valueOf(fieldID), 
						currBranchGUID.toString() });
				while (cur.moveToNext()) {
					TermsAndConditions conditions = new TermsAndConditions();
					conditions.populateObjectFromCursor(cur);
					result.add(conditions);
				}
			}
		} finally {
			// Closes whichever cursor cur last held; the first cursor was already closed before
			// cur was reassigned above.
			if (cur != null)
				cur.close();
		}
		return result;
	}

    public String getAffirmativeButtonText() throws AppException {
        return (String) getValue("AffirmativeButtonText");
    }

    public UUID getBranchGUID() throws AppException {
        return (UUID) getValue("BranchGuid");
    }

    public Integer getDepartmentID() throws AppException {
        return (Integer) getValue("DepartmentID");
    }

    public Integer getFieldID() throws AppException {
        return (Integer) getValue("FieldID");
    }

    public String getFullText() throws AppException {
        return (String) getValue("FullText");
    }

    public Boolean getInactive() throws AppException {
        return (Boolean) getValue("InActive");
    }

    public String getNegativeButtonText() throws AppException {
        return (String) getValue("NegativeButtonText");
    }

    public Integer getOrdinal() throws AppException {
        return (Integer) getValue("Ordinal");
    }

    public String getShortDescription() throws AppException {
        return (String) getValue("ShortDescription");
    }

    public Integer getTermsAndConditionsID() throws AppException {
        return (Integer) getValue("TermsAndConditionsID");
    }

    @Override
	public String tableName() {
		return "TermsAndConditions";
	}
}
