/*
 * Holds the result codes that can be recorded for a product type, read from the TypeResultCodes
 * table. The string constants are the ResultCode values that the queries and the isOf...
 * classifiers compare against. Item codes are IPASS, IFAIL and INAPP; the rest are component
 * codes. Lookups either filter on TypeId directly or reach the type from an inspection GUID
 * through Inspections, Appointments and Products. Each lookup copies rows with
 * populateObjectFromCursor and closes its cursor in finally. Single-row lookups return null when
 * nothing matches, and list lookups return an empty list.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
public class TypeResultCode extends ReadOnlyBaseObject {

    /**
     * Several queries below write these values as SQL literals instead of using the constants, so
     * changing a value here also means changing the matching query text.
     */
    public static final String ItemPass = "IPASS";
    public static final String ItemFail = "IFAIL";
    public static final String ItemNotApplicable = "INAPP";
    public static final String ComponentPass = "CPASS";
    public static final String ComponentFail = "CFAIL";
    public static final String ComponentFailNoCost = "CNONC";
    public static final String ComponentFailOptionalCosting = "COPTN";
    public static final String ComponentFairWearAndTear = "CFWNT";
    public static final String ComponentNotApplicable = "CNAPP";
    public static final String ComponentRepair = "CREP";
    public static final String ComponentChargeable = "CHGE";

    /**
     * Joins Inspections to Appointments to Products to reach the product's TypeID, then returns
     * the row with IsDefault = 1 for that type. The query has no Inactive condition and no ORDER
     * BY, so when several default rows exist, the one returned is whichever SQLite yields first. A
     * null inspectionGUID throws NullPointerException at toString.
     */
    public static TypeResultCode getDefaultCodeForInspection(UUID inspectionGUID) {
        TypeResultCode result = null;

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT tc.* " +
                            "FROM TypeResultCodes tc " +
                            "INNER JOIN Products P on P.TypeID = tc.TypeID " +
                            "INNER JOIN Appointments A on P.ProductID = A.ProductID " +
                            "INNER JOIN Inspections I on I.AppointmentGuid = A.AppointmentGuid " +
                            "WHERE I.InspectionGuid = ? AND IsDefault = 1"
                    , new String[]{String.valueOf(inspectionGUID.toString())});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Returns the active component-fail (CFAIL) code whose ButtonLabel is exactly 'EX' for the
     * type, or null; with no ORDER BY, only the first matching row is taken.
     */
    public static TypeResultCode getEXResultIfExistsForType(int typeID) {
        TypeResultCode result = null;
        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes WHERE (TypeId = ?)" +
                            " AND ResultCode = 'CFAIL' " +
                            "and ButtonLabel = 'EX' and Inactive = 0",
                    new String[]{String.valueOf(typeID)});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * ORDER BY Ordinal makes this return the lowest-ordinal active IFAIL code; e.g. with IFAIL
     * rows at Ordinal 2 and 1, the Ordinal 1 row wins.
     */
    public static TypeResultCode getFirstFailedCodeForItemWithType(int typeID) {
        TypeResultCode result = null;
        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes WHERE (TypeId = ?) AND ResultCode = 'IFAIL' and Inactive = 0 ORDER BY Ordinal"
                    , new String[]{String.valueOf(typeID)});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Same shape as the fail lookup: the lowest-ordinal active INAPP code for the type, or null.
     */
    public static TypeResultCode getFirstNACodeForItemWithType(int typeID) {
        TypeResultCode result = null;

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes WHERE TypeId = ? AND ResultCode = 'INAPP' AND InActive = 0 ORDER BY Ordinal"
                    , new String[]{String.valueOf(typeID)});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Same shape again: the lowest-ordinal active IPASS code for the type, or null.
     */
    public static TypeResultCode getFirstPassedCodeForItemWithType(int typeID) {
        TypeResultCode result = null;

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes WHERE TypeId = ? AND ResultCode = 'IPASS' AND InActive = 0 ORDER BY Ordinal"
                    , new String[]{String.valueOf(typeID)});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Returns every active component code for the inspection's product type that records a fail,
     * repair, chargeable, optional-costing, no-cost or fair-wear outcome, in Ordinal order; CPASS
     * and CNAPP rows are left out.
     */
    public static List<TypeResultCode> getListOfComponentCodesForInspection(UUID inspectionGUID) {
        List<TypeResultCode> result = new ArrayList<TypeResultCode>();
        Cursor cur = null;
        try {
            // In SQLite, LIKE ignores case for ASCII letters, so 'CFAIL' with no wildcard also
            // matches "cfail". 'CREP%%' and 'CHGE%%' match any code starting with those letters,
            // because two % wildcards behave as one; so "CREP " or "CHGE1" are included, while
            // COPTN, CNONC and CFWNT must match exactly.
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT tc.* " +
                            "FROM TypeResultCodes tc " +
                            "INNER JOIN Products P on P.TypeID = tc.TypeID " +
                            "INNER JOIN Appointments A on P.ProductID = A.ProductID " +
                            "INNER JOIN Inspections I on I.AppointmentGuid = A.AppointmentGuid " +
                            "WHERE " +
                            "tc.Inactive = 0 AND " +
                            "(tc.ResultCode like 'CFAIL' OR " +
                            "tc.ResultCode like 'CREP%%' OR " +
                            "tc.ResultCode like 'CHGE%%' OR " +
                            "tc.ResultCode = 'COPTN' OR " +
                            "tc.ResultCode = 'CNONC' OR " +
                            "tc.ResultCode = 'CFWNT') AND " +
                            "I.InspectionGuid = ? ORDER BY tc.Ordinal"
                    , new String[]{inspectionGUID.toString()});
            while (cur.moveToNext()) {
                TypeResultCode typeResultCode = new TypeResultCode();
                typeResultCode.populateObjectFromCursor(cur);
                result.add(typeResultCode);
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return result;
    }

    /**
     * General form of the single-code lookups: any active code for the type, with no ordering.
     * resultCode is bound as a parameter and compared with =, so no trimming is applied, unlike
     * isOfRepairedType.
     */
    public static TypeResultCode getResultWithCodeForType(int typeID, String resultCode) {
        TypeResultCode result = null;

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes WHERE (TypeId = ?) AND ResultCode = ? and Inactive = 0"
                    , new String[]{String.valueOf(typeID), resultCode});
            if (cur.moveToNext()) {
                result = new TypeResultCode();
                result.populateObjectFromCursor(cur);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return result;
    }

    /**
     * Fetches by TypeResultCodeId whatever the Inactive flag is; a null ID throws
     * NullPointerException at toString.
     */
    public static TypeResultCode getTypeResultCodes(Integer TypeResultCodeId) {

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM TypeResultCodes Where  (TypeResultCodeId = ?)  LIMIT 1", new String[]{TypeResultCodeId.toString()});
            if (cur.moveToNext()) {
                TypeResultCode typeResultCode = new TypeResultCode();
                typeResultCode.populateObjectFromCursor(cur);
                return typeResultCode;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return null;
    }

    /**
     * Lists the active item codes (IFAIL, INAPP, IPASS) for the inspection's product type in
     * Ordinal order; getListOfComponentCodesForInspection is the component counterpart.
     */
    public static List<TypeResultCode> getTypeResultCodesForInspection(UUID inspectionGUID) {

        //*****FilteredResultsCodes*****
        List<TypeResultCode> result = new ArrayList<TypeResultCode>();

        Cursor cur = null;

        try {
            cur = AutoCheckDatabase.safeRawQuery(
                    "SELECT tc.* " +
                            "FROM TypeResultCodes tc " +
                            "INNER JOIN Products P on P.TypeID = tc.TypeID " +
                            "INNER JOIN Appointments A on P.ProductID = A.ProductID " +
                            "INNER JOIN Inspections I on I.AppointmentGuid = A.AppointmentGuid " +
                            "WHERE " +
                            "tc.Inactive = 0 AND " +
                            "tc.ResultCode in ('IFAIL', 'INAPP', 'IPASS') AND " +
                            "I.InspectionGuid = ?  ORDER BY tc.Ordinal"
                    , new String[]{inspectionGUID.toString()});
            while (cur.moveToNext()) {
                TypeResultCode typeResultCode = new TypeResultCode();
                typeResultCode.populateObjectFromCursor(cur);
                result.add(typeResultCode);
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return result;
    }

    /**
     * As in the other referential classes, the getters fetch values by column name through
     * getValue rather than reading these fields.
     */
    protected String ButtonLabel;
	protected Boolean InActive;
	protected Boolean IsDefault;
	protected Boolean MandatoryPhoto;
	protected Integer Ordinal;
	protected Boolean RecommendPhoto;
	protected String ResultCode;
	protected Integer ResultCodeId;
	protected String ResultImage;
	protected String ResultName;
	protected Integer TypeId;
	protected Integer TypeResultCodeId;

	public String getButtonLabel() throws AppException {
        return (String) getValue("ButtonLabel");
    }

    public Boolean getInActive() throws AppException {
        return (Boolean) getValue("InActive");
    }

    public Boolean getIsDefault() throws AppException {
        return (Boolean) getValue("IsDefault");
    }

    public Boolean getMandatoryPhoto() throws AppException {
        return (Boolean) getValue("MandatoryPhoto");
    }

    public Integer getOrdinal() throws AppException {
        return (Integer) getValue("Ordinal");
    }

    public Boolean getReCheck() throws AppException {
        return (Boolean) getValue("ReCheck");
    }

    public Boolean getRecommendPhoto() throws AppException {
        return (Boolean) getValue("RecommendPhoto");
    }

    public String getResultCode() throws AppException {
        return (String) getValue("ResultCode");
    }

    public Integer getResultCodeId() throws AppException {
        return (Integer) getValue("ResultCodeId");
    }

    public String getResultImage() throws AppException {
        return (String) getValue("ResultImage");
    }

    public String getResultName() throws AppException {
        return (String) getValue("ResultName");
    }

    @Override
    public String tableName() {
        return "TypeResultCodes";
    }

    public Integer getTypeId() throws AppException {
        return (Integer) getValue("TypeId");
    }

    public Integer getTypeResultCodeId() throws AppException {
        return (Integer) getValue("TypeResultCodeId");
    }

    /**
     * Each getResultCode() call fetches the value again, and a null code throws
     * NullPointerException. Only the CHGE comparison trims, so a stored "CHGE " counts as a fail
     * while "CFAIL " does not. Matching ignores case, so "cfail" counts. CREP codes are not a fail
     * type here, though the component list query returns them alongside the fail codes.
     */
    public boolean isOfFailType() throws AppException {
        return getResultCode().equalsIgnoreCase(TypeResultCode.ItemFail)
                || getResultCode().equalsIgnoreCase(TypeResultCode.ComponentFail)
                || getResultCode().trim().equalsIgnoreCase(TypeResultCode.ComponentChargeable)
                || getResultCode().equalsIgnoreCase(TypeResultCode.ComponentFailOptionalCosting)
                || getResultCode().equalsIgnoreCase(TypeResultCode.ComponentFailNoCost);
    }

    /**
     * Covers both the item and the component not-applicable codes, matched exactly apart from
     * case.
     */
    public boolean isOfNAType() throws AppException {
        return getResultCode().equalsIgnoreCase(TypeResultCode.ItemNotApplicable)
                || getResultCode().equalsIgnoreCase(TypeResultCode.ComponentNotApplicable);
    }

    /**
     * Covers both the item and the component pass codes, matched exactly apart from case.
     */
    public boolean isOfPassType() throws AppException {
        return getResultCode().equalsIgnoreCase(TypeResultCode.ItemPass)
                || getResultCode().equalsIgnoreCase(TypeResultCode.ComponentPass);
    }

    /**
     * Trims before comparing, so "CREP " qualifies but "CREP1" does not, even though the component
     * list query's LIKE 'CREP%%' accepts it.
     */
    public boolean isOfRepairedType() throws AppException {
        return (getResultCode().trim().equalsIgnoreCase(TypeResultCode.ComponentRepair));
    }
}
